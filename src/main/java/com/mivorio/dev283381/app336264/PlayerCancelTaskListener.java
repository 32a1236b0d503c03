/*
 * On dialog cancel, cancels the pending track-info task, refreshes the playback UI, hides refresh
 * progress and removes dialog 3; it does nothing without a task.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class PlayerCancelTaskListener implements DialogInterface.OnCancelListener {
   final Radio56219 radio;

   PlayerCancelTaskListener(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (radio.trackInfoTask != null) {
         radio.trackInfoTask.cancel(true);
         radio.updatePlaybackUi();
         radio.hideRefreshProgress();
         radio.removeDialog(3);
      }
   }

}

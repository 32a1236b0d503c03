/*
 * On dialog cancel, cancels the pending track-info task, updates now-playing, hides refresh
 * progress and removes dialog 3; it does nothing without a task.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class RadioCancelTaskListener implements DialogInterface.OnCancelListener {
   final Radio56217 radio;

   RadioCancelTaskListener(Radio56217 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (radio.trackInfoTask != null) {
         radio.trackInfoTask.cancel(true);
         radio.updateNowPlaying();
         radio.hideRefreshProgress();
         radio.removeDialog(3);
      }
   }

}

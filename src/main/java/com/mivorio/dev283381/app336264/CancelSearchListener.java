/*
 * On dialog cancel, stops any pending track-info task, then resets track info and the dialog state
 * and removes dialog 3. When no task exists, it does nothing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class CancelSearchListener implements DialogInterface.OnCancelListener {
   final Radio56201 radio;
   
   CancelSearchListener(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void onCancel(DialogInterface dialog) {
      // Cancel the pending track info lookup, if any
      if (radio.audioTask != null) {
         // Passing true allows the task's thread to be interrupted if the task is already running.
         radio.audioTask.cancel(true);
         radio.prepareTrackInfo();
         radio.clearDialogState();
         radio.removeDialog(3);
      }
   }
}

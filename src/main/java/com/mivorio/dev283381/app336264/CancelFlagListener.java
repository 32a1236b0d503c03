package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

// Clears the track info flag when the dialog is cancelled
final class CancelFlagListener implements DialogInterface.OnCancelListener {
   final Radio56201 radio;
   
   CancelFlagListener(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void onCancel(DialogInterface dialog) {
      radio.showingTrackInfo = false;
   }
}

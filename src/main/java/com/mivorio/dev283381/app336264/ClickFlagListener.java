package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

// Clears the track info flag when the dialog button is clicked
final class ClickFlagListener implements DialogInterface.OnClickListener {
   final Radio56201 radio;
   
   ClickFlagListener(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which) {
      radio.showingTrackInfo = false;
   }
}

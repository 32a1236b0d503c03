/*
 * Dialog cancel handler that only clears Radio56219's showingTrackInfo flag, which is set true
 * when dialog 2 is shown.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class PlayerCancelResetListener implements DialogInterface.OnCancelListener {
   final Radio56219 radio;

   PlayerCancelResetListener(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      radio.showingTrackInfo = false;
   }

}

/*
 * Button handler, for whichever button is pressed, that clears Radio56217's showingTrackInfo flag,
 * as the cancel listener does.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class RadioClickResetListener implements DialogInterface.OnClickListener {
   final Radio56217 radio;

   RadioClickResetListener(Radio56217 radio) {
      this.radio = radio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      radio.showingTrackInfo = false;
   }

}

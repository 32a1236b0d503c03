/*
 * Button handler, for whichever button is pressed, that clears Radio56219's showingTrackInfo flag,
 * as the cancel listener does.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class PlayerClickResetListener implements DialogInterface.OnClickListener {
   final Radio56219 radio;

   PlayerClickResetListener(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      radio.showingTrackInfo = false;
   }

}

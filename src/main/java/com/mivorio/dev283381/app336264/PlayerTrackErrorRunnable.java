/*
 * Failure path for a track-info request: removes dialog 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class PlayerTrackErrorRunnable implements Runnable {
   final Radio56219 radio;

   PlayerTrackErrorRunnable(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {

      // Dismiss progress dialog
      radio.removeDialog(3);

      // Show error
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

   }

}

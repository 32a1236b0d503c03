/*
 * Toggles the current-time view each run, using playlistLoaded as the phase flag, so alternate
 * runs show and hide it; a null view stops toggling.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class BlinkRunnable implements Runnable {
   final Radio56219 radio;

   BlinkRunnable(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      if (radio.currentTimeView != null) {
         if (radio.playlistLoaded) {
            radio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            radio.currentTimeView.setVisibility(View.INVISIBLE);
         }
         radio.playlistLoaded = !radio.playlistLoaded;
      }
   }

}

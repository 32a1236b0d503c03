/*
 * Blinks Radio56201's current-time view. Each run shows the view when resumeOnStart is true and
 * hides it otherwise, then inverts resumeOnStart so that successive runs alternate.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

final class IconBlinkTask implements Runnable {
   final Radio56201 radio;
   
   IconBlinkTask(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void run() {
      if (radio.currentTimeView != null) {
         if (radio.resumeOnStart) {
            radio.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            radio.currentTimeView.setVisibility(View.INVISIBLE);
         }
         
         // The flag is flipped only while the view exists, so a null view leaves the blink phase
         // unchanged.
         radio.resumeOnStart = !radio.resumeOnStart;
      }
   }
}

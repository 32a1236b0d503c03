/*
 * Scrolls the given ScrollView to x zero and y trackInfoScrollY, reading the offset when run, not
 * when built.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class PlayerScrollRunnable implements Runnable {
   final Radio56219 radio;
   final ScrollView view;

   PlayerScrollRunnable(Radio56219 radio, ScrollView view) {
      this.radio = radio;
      this.view = view;
   }

   @Override
   public final void run() {
       view.scrollTo(0, radio.trackInfoScrollY);
   }

}

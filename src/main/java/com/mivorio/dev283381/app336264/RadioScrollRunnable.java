/*
 * Scrolls the given ScrollView to x zero and y trackInfoScrollY, reading the offset when run, not
 * when built.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class RadioScrollRunnable implements Runnable {
   final Radio56217 radio;
   final ScrollView view;

   RadioScrollRunnable(Radio56217 radio, ScrollView view) {
      this.radio = radio;
      this.view = view;
   }

   @Override
   public final void run() {
       view.scrollTo(0, radio.trackInfoScrollY);
   }

}

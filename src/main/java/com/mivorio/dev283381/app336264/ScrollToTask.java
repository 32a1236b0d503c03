/*
 * Scrolls the given ScrollView to the saved vertical offset trackInfoScrollY with a horizontal
 * offset of 0. The offset is read when the task runs, not when it is built.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class ScrollToTask implements Runnable {
   final Radio56201 radio;
   final ScrollView view;
   
   ScrollToTask(Radio56201 radio, ScrollView view) {
      this.radio = radio;
      this.view = view;
   }
   
   @Override
   public void run() {
      view.scrollTo(0, radio.trackInfoScrollY);
   }
}

/*
 * Scrolls the given ScrollView to trackInfoScrollY as read at run time, so a change made to that
 * field after construction is still applied.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class ScrollRunnableOne
        implements Runnable {

    ScrollRunnableOne(Radio56197 radio, ScrollView scroller) {
        this.radio = radio;
        scroller1 = scroller;
    }

    public final void run() {
        scroller1.scrollTo(0, radio.trackInfoScrollY);
    }

    final Radio56197 radio;
    final ScrollView scroller1;
}

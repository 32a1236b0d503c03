/*
 * Scrolls the given ScrollView to the vertical offset held in the activity's trackInfoScrollY,
 * with the horizontal offset fixed at 0.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {
    final Radio56221 radio;
    final ScrollView scrollView;

    ScrollRunnable(Radio56221 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}

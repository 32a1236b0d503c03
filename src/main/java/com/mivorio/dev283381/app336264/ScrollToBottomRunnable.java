/*
 * Moves the given scroll view to Radio56223's trackInfoScrollY. The offset is read at run time, so
 * a value saved after the runnable was created still applies.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

/**
 * Works like ScrollRunnable, but for Radio56223: puts the track-info scroll view back at the
 * saved vertical offset; x is always 0.
 */
final class ScrollToBottomRunnable implements Runnable {
    final Radio56223 radio;
    final ScrollView scrollView;

    ScrollToBottomRunnable(Radio56223 radio, ScrollView scrollView) {
        this.radio = radio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        // Posted so that it runs after layout; scrolling before layout has no effect.
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}

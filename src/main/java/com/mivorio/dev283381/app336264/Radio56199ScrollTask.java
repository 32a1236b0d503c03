/*
 * When run, scrolls the given ScrollView to the radio's saved trackInfoScrollY, keeping x at 0.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

final class Radio56199ScrollTask implements Runnable {
    final Radio56199 radio;
    final ScrollView scrollView;

    Radio56199ScrollTask(Radio56199 r, ScrollView v) {
        radio = r;
        scrollView = v;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}

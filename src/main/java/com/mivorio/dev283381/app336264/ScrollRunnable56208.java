/*
 * Scrolls a ScrollView back to the vertical offset in the activity's trackInfoScrollY; the offset
 * is read when run is called, not when the runnable is built.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

/**
 * Restores the track info dialog's vertical scroll position.
 */
final class ScrollRunnable56208 implements Runnable {
    final Radio56208 activity;
    final ScrollView view;

    ScrollRunnable56208(Radio56208 activity, ScrollView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        // Only the vertical offset is saved, so the horizontal offset is 0.
        view.scrollTo(0, activity.trackInfoScrollY);
    }
}

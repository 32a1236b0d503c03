/*
 * Runnable whose runs alternate the current-time view of a Radio56208 screen between shown and
 * hidden; the flag starts false, so the first run hides the view.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

/**
 * Each run toggles the time view's visibility, so running it repeatedly makes the time blink.
 */
final class PlaybackListener implements Runnable {
    final Radio56208 activity;
    /**
     * The visibility for the next run; it flips on every call.
     */
    boolean visible;

    PlaybackListener(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // While the view is absent, nothing changes, the flag included.
        if (activity.currentTimeView != null) {
            if (visible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            visible = !visible;
        }
    }
}

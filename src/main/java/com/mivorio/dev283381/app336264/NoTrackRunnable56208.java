/*
 * Removes managed dialog 3 from a Radio56208 screen, dropping its cached copy too, then shows the
 * unable-to-get-track-info string as a long toast.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Closes the track info loading dialog and reports that the track info could not be fetched.
 */
final class NoTrackRunnable56208 implements Runnable {
    final Radio56208 activity;

    NoTrackRunnable56208(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

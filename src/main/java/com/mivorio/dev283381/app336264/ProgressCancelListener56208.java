/*
 * Handles a cancel of Radio56208's loading dialog.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Cancels the track info lookup when its loading dialog is cancelled; without a task set, this
 * does nothing.
 */
final class ProgressCancelListener56208 implements DialogInterface.OnCancelListener {
    final Radio56208 activity;

    ProgressCancelListener56208(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (activity.trackInfoTask != null) {
            activity.trackInfoTask.cancel(true);
            // Resets the scroll and loading state after the cancel, so the next lookup starts at
            // the top.
            activity.resetTrackInfoScroll();
            activity.clearTrackInfoLoading();
            // The managed dialog is removed rather than dismissed, so it is created again next
            // time.
            activity.removeDialog(3);
        }
    }
}

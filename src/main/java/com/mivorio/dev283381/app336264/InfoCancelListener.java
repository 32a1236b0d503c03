/*
 * Holds a Radio56208 screen and writes false to its showingTrackInfo field when the dialog it is
 * registered on is cancelled, for example by the back key.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog is cancelled.
 */
final class InfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio56208 activity;

    InfoCancelListener(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}

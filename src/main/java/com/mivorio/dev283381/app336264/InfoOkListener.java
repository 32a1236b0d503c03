/*
 * Holds a Radio56208 screen and writes false to its showingTrackInfo field on a click of any
 * button of the dialog, since the which argument is not checked.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog's OK button is clicked.
 */
final class InfoOkListener implements DialogInterface.OnClickListener {
    final Radio56208 activity;

    InfoOkListener(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}

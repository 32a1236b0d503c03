/*
 * Drops the progress dialog and shows a long toast saying track info is unavailable. No info
 * dialog follows, and showingTrackInfo is left as it is.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class UnableToGetInfoRunnable
        implements Runnable {

    UnableToGetInfoRunnable(Radio56198 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio56198 radio;
}

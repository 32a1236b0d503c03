/*
 * Removes managed dialog 3 of a Radio56197 screen before showing the unable-to-get-track-info
 * string as a long toast, so the message does not appear under a progress spinner.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast when there is no item to get track info for.
 */
final class NoItemRunnable
        implements Runnable {

    NoItemRunnable(Radio56197 radio) {
        this.radio = radio;
    }

    public final void run() {
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio56197 radio;
}

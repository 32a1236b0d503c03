/*
 * A Runnable for Radio56223 that first removes managed dialog 3, then shows a long toast. Because
 * removeDialog also drops the saved dialog instance, a later showDialog builds that dialog from
 * scratch.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Works like TrackInfoErrorRunnable, but for Radio56223: closes the lookup progress dialog and
 * shows a long toast saying track info is unavailable.
 */
final class AltNoTrackRunnable implements Runnable {
    final Radio56223 radio;

    AltNoTrackRunnable(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

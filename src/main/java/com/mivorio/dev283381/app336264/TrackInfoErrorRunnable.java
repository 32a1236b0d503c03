/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the
 * track-info fields are left unchanged.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio56221 radio;

    TrackInfoErrorRunnable(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Handles the track-info dialog's button on Radio56197: any press, whatever value which holds,
 * marks the dialog as no longer showing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track-info dialog's button is pressed; which is ignored.
 */
final class TrackInfoOkListener
        implements android.content.DialogInterface.OnClickListener {

    TrackInfoOkListener(Radio56197 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }

    final Radio56197 radio;
}

/*
 * Registered on Radio56197's track-info dialog. A cancel, such as the back key, clears the flag so
 * the screen no longer treats the dialog as open.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track-info dialog is cancelled.
 */
final class TrackInfoCancelListener
        implements android.content.DialogInterface.OnCancelListener {

    TrackInfoCancelListener(Radio56197 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }

    final Radio56197 radio;
}

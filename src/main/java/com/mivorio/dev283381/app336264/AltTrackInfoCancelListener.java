/*
 * Clears Radio56223's showingTrackInfo when the dialog is cancelled, for example by the back key,
 * so the screen no longer treats a track-info dialog as shown.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Works like DialogCancelListener2, but for Radio56223: cancelling clears the track-info flag.
 */
final class AltTrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Radio56223 radio;

    AltTrackInfoCancelListener(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}

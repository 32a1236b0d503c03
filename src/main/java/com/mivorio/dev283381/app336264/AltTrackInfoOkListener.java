/*
 * Clears Radio56223's showingTrackInfo when a dialog button is pressed. The which argument is
 * ignored, so any button clears the flag.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Works like DialogClickListener, but for Radio56223: the OK button clears the track-info flag.
 */
final class AltTrackInfoOkListener implements DialogInterface.OnClickListener {
    final Radio56223 radio;

    AltTrackInfoOkListener(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}

/*
 * Clears the radio's showingTrackInfo flag when the dialog it is attached to is cancelled.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56199ResetOnCancel implements DialogInterface.OnCancelListener {
    final Radio56199 radio;

    Radio56199ResetOnCancel(Radio56199 r) {
        radio = r;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}

/*
 * Clears the radio's showingTrackInfo flag on any dialog button click; the which argument is
 * ignored.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56199ResetOnClick implements DialogInterface.OnClickListener {
    final Radio56199 radio;

    Radio56199ResetOnClick(Radio56199 r) {
        radio = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}

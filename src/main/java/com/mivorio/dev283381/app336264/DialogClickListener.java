/*
 * Clears the Radio56221 showingTrackInfo flag on a click of any dialog button, since the which
 * argument is ignored.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Radio56221 radio;

    DialogClickListener(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}

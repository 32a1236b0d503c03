/*
 * Clears the Radio56221 showingTrackInfo flag when the dialog is cancelled, so the activity no
 * longer counts the track-info dialog as open.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    final Radio56221 radio;

    DialogCancelListener2(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}

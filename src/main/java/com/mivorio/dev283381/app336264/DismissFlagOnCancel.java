/*
 * Clears showingTrackInfo when the dialog is cancelled, undoing the flag the track-info callbacks
 * set before showDialog(2).
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class DismissFlagOnCancel
        implements android.content.DialogInterface.OnCancelListener {

    DismissFlagOnCancel(Radio56198 radio) {
        this.radio = radio;
    }

    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }

    final Radio56198 radio;
}

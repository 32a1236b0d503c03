/*
 * Clears showingTrackInfo when any button of the dialog is clicked, whatever its which value,
 * undoing the flag set before showDialog(2).
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class DismissFlagOnClick
        implements android.content.DialogInterface.OnClickListener {

    DismissFlagOnClick(Radio56198 radio) {
        this.radio = radio;
    }

    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }

    final Radio56198 radio;
}

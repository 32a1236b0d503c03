/*
 * Resets the radio's showingTrackInfo flag to false whenever the dialog it listens to is
 * cancelled.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56200ResetOnCancel implements DialogInterface.OnCancelListener {
	final Radio56200 radio;
	Radio56200ResetOnCancel(Radio56200 r) {
		radio = r;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}

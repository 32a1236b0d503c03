/*
 * Clears showingTrackInfo when the track-info dialog is cancelled rather than closed with a
 * button.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56215DismissListener implements DialogInterface.OnCancelListener {
	final Radio56215 radio;

	Radio56215DismissListener(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}

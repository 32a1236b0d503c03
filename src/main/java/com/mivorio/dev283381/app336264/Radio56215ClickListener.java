/*
 * Clears showingTrackInfo when any button in the track-info dialog is clicked, whichever button it
 * is.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56215ClickListener implements DialogInterface.OnClickListener {
	final Radio56215 radio;

	Radio56215ClickListener(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}
}

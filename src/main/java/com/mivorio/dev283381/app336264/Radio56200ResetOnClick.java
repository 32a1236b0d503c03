/*
 * Resets showingTrackInfo to false on any button click; the button index is not read.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56200ResetOnClick implements DialogInterface.OnClickListener {
	final Radio56200 radio;
	Radio56200ResetOnClick(Radio56200 r) {
		radio = r;
	}

	@Override
	public void onClick(DialogInterface dialog, int whichButton) {
		radio.showingTrackInfo = false;
	}
}

/*
 * Any button click on the dialog clears showingTrackInfo, whichever button was pressed.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56216ClickListener implements DialogInterface.OnClickListener {
	final Radio56216 radio;

	Radio56216ClickListener(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		radio.showingTrackInfo = false;
	}
}

/*
 * Handles the dialog's cancel event, such as the back key or a touch outside it, by clearing
 * showingTrackInfo.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56216DismissListener implements DialogInterface.OnCancelListener {
	final Radio56216 radio;

	Radio56216DismissListener(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}

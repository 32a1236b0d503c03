/*
 * Runnable for the case where no track info could be fetched: it closes Radio56215's progress
 * dialog 3 and shows a long toast saying so.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class EmptyPoster implements Runnable {
	final Radio56215 radio;

	EmptyPoster(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Progress dialog 3 is removed before the failure toast so the two never overlap.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * When run, removes dialog 3 and shows a long toast with the unable-to-get-track-info message.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

final class Radio56200ShowErrorTask implements Runnable {
	final Radio56200 radio;
	Radio56200ShowErrorTask(Radio56200 r) {
	    radio = r;
	}

	@Override
	public void run() {
	    radio.removeDialog(3);
	    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Cancelling the dialog while a track-info task exists cancels that task with interruption. It
 * then updates the now-playing view, hides the refresh progress and removes dialog 3.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56216CancelListener implements DialogInterface.OnCancelListener {
	final Radio56216 radio;

	Radio56216CancelListener(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.updateNowPlaying();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}

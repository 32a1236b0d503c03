/*
 * When the dialog is cancelled while a track-info task exists, this cancels that task with
 * interruption. It then refreshes the playback UI, hides the refresh progress and removes dialog
 * 3.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

final class Radio56215CancelListener implements DialogInterface.OnCancelListener {
	final Radio56215 radio;

	Radio56215CancelListener(Radio56215 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (radio.trackInfoTask != null) {
			radio.trackInfoTask.cancel(true);
			radio.refreshPlaybackUi();
			radio.hideRefreshProgress();
			radio.removeDialog(3);
		}
	}
}

/*
 * Clears Radio56225's showingTrackInfo when the track-info dialog is cancelled, for example by the
 * back key, so the flag follows the dialog closing.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Radio56225's track-info cancel: works like DialogCancelListener2 and clears the track-info flag.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final Radio56225 activity;

	DialogCancelListener(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}

/*
 * Clears Radio56225's showingTrackInfo when OK closes the track-info dialog; the button index is
 * ignored.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Radio56225's track-info OK button: works like DialogClickListener and clears the track-info flag.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
	final Radio56225 activity;

	DialogOkListener(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}

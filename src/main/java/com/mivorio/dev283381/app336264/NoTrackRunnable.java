/*
 * Removes managed dialog 3 from a Radio56225 screen before the toast, so the error appears with no
 * progress dialog left open; removeDialog also drops the screen's cached copy of that dialog.
 */
package com.mivorio.dev283381.app336264;

import android.widget.Toast;

/**
 * Radio56225's no-item runnable: works like TrackInfoErrorRunnable, closing the lookup progress
 * dialog and showing a long toast saying track info is unavailable.
 */
final class NoTrackRunnable implements Runnable {
	final Radio56225 activity;

	NoTrackRunnable(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

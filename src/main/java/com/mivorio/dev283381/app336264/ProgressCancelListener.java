/*
 * Tears down Radio56225's info lookup when the progress dialog is cancelled.
 */
package com.mivorio.dev283381.app336264;

import android.content.DialogInterface;

/**
 * Radio56225's progress-dialog cancel: works like LookupCancelListener, interrupting the running
 * lookup and tidying up the UI.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Radio56225 activity;

	ProgressCancelListener(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// With no task running, cancelling does nothing.
		if (activity.infoTask != null) {
			activity.infoTask.cancel(true);
			// The task and its item are cleared after the cancel, so a later lookup starts from
			// nothing.
			Radio56225.clearInfoTask(activity);
			Radio56225.clearTrackInfoItem(activity);
			activity.hideRefreshProgress();
			// removeDialog drops the managed dialog, so the next showDialog(3) builds a new one.
			activity.removeDialog(3);
		}
	}
}

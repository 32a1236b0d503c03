/*
 * Holds the activity rather than a copied offset, so the scroll uses trackInfoScrollY as it is
 * when this runs, not when it was posted.
 */
package com.mivorio.dev283381.app336264;

import android.widget.ScrollView;

/**
 * Radio56225's scroll restore: works like ScrollRunnable, putting the track-info scroll view back
 * at the saved vertical offset; x is always 0.
 */
final class ScrollRestoreRunnable implements Runnable {
	final Radio56225 activity;
	final ScrollView scrollView;

	ScrollRestoreRunnable(Radio56225 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}

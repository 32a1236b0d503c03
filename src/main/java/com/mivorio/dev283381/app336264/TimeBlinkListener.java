/*
 * Each run makes currentTimeView visible when fallbackEnabled is true and invisible otherwise,
 * then inverts the flag, so two runs give one blink.
 */
package com.mivorio.dev283381.app336264;

import android.view.View;

/**
 * Radio56225's blink task for the ProgressTicker: works like AltBlinkTask, toggling the current
 * time view each run; the flag flips only when the view exists.
 */
final class TimeBlinkListener implements Runnable {
	final Radio56225 activity;

	TimeBlinkListener(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// While the view is null the flag keeps its value, so blinking resumes in the same phase.
		if (activity.currentTimeView != null) {
			if (activity.fallbackEnabled) {
				activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			activity.fallbackEnabled = !activity.fallbackEnabled;
		}
	}
}

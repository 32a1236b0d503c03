/*
 * Runs one tick of Radio56225's position display, keeping progressRunnable going while the service
 * plays.
 */
package com.mivorio.dev283381.app336264;

/**
 * Radio56225's position updater: works like AltProgressUpdater2, refreshing the seek bar and time
 * text and reposting itself every 1000 ms while playing.
 */
final class ProgressUpdater56225 implements Runnable {
	final Radio56225 activity;

	ProgressUpdater56225(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				// The position is read once per tick, so the seek bar and the text agree.
				int pos = activity.audioService.getPosition();
				// Position -1 means unknown; it still reaches the seek bar, but the text reads 0:00.
				if (pos != -1) {
					activity.seekBar.setProgress(pos);
					Radio56225.showCurrentTime(activity, Radio56225.formatTime(pos));
				} else {
					activity.seekBar.setProgress(pos);
					Radio56225.showCurrentTime(activity, "0:00");
				}
				if (activity.audioService.isPlaying()) {
					// The activity's progressRunnable field is posted, not this object, so the
					// chain follows whatever that field holds.
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
				}
			} else {
				// Without a seek bar the time view posts the next tick.
				int pos = activity.audioService.getPosition();
				if (pos != -1) {
					Radio56225.showCurrentTime(activity, Radio56225.formatTime(pos));
				} else {
					Radio56225.showCurrentTime(activity, "0:00");
				}
				if (activity.audioService.isPlaying()) {
					// Posting here needs currentTimeView to be non-null whenever playback runs
					// without a seek bar.
					activity.currentTimeView.postDelayed(activity.progressRunnable, 1000);
				}
			}
		}
	}
}

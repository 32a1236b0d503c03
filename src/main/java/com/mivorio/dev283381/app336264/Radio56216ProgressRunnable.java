/*
 * While playing, reads the playback position once a second and shows it on the seek bar, if there
 * is one, and in the current-time text. It reposts positionUpdater on the seek bar, or on the time
 * view when there is no seek bar.
 */
package com.mivorio.dev283381.app336264;

final class Radio56216ProgressRunnable implements Runnable {
	final Radio56216 radio;

	Radio56216ProgressRunnable(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int position = radio.audioService.getPosition();
				// -1 means the service has no position. The text then shows 0:00, while the seek
				// bar still receives the raw -1.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setCurrentTime(DurationFormat.formatMillis(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setCurrentTime("0:00");
				}
				// No repost is made once playback stops, so updates end until positionUpdater is
				// posted again.
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.positionUpdater, 1000L);
				}
			} else {
				final int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setCurrentTime(DurationFormat.formatMillis(position));
				} else {
					radio.setCurrentTime("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.positionUpdater, 1000L);
				}
			}
		}
	}
}

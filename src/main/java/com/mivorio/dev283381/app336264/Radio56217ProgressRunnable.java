/*
 * Shows the playback position once a second while playing. The position goes to the seek bar when
 * there is one and always to the elapsed-time text. Afterwards progressUpdater is reposted on the
 * seek bar, or on the time view when there is no seek bar.
 */
package com.mivorio.dev283381.app336264;

final class Radio56217ProgressRunnable implements Runnable {
	final Radio56217 radio;

	Radio56217ProgressRunnable(Radio56217 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService != null) {
			if (radio.seekBar != null) {
				final int position = radio.audioService.getPosition();
				// A position of -1 shows as 0:00 in the text, while the seek bar is still given
				// -1.
				if (position != -1) {
					radio.seekBar.setProgress(position);
					radio.setElapsedText(DurationFormat.formatMillis(position));
				} else {
					radio.seekBar.setProgress(position);
					radio.setElapsedText("0:00");
				}
				// Reposting stops once the service is no longer playing.
				if (radio.audioService.isPlaying()) {
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
				}
			} else {
				final int position = radio.audioService.getPosition();
				if (position != -1) {
					radio.setElapsedText(DurationFormat.formatMillis(position));
				} else {
					radio.setElapsedText("0:00");
				}
				if (radio.audioService.isPlaying()) {
					radio.currentTimeView.postDelayed(radio.progressUpdater, 1000L);
				}
			}
		}
	}
}

/*
 * Refreshes Radio56198's playback position display once. While the service is playing it reposts
 * itself one second later, so the loop ends by itself on pause or stop.
 */
package com.mivorio.dev283381.app336264;

final class ProgressUpdaterTwo
        implements Runnable {

    ProgressUpdaterTwo(Radio56198 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.audioService != null) {
            int currentPosition;
            if (radio.seekBar != null) {
                currentPosition = radio.audioService.getPosition();
                // A position of -1 means no known position. The seek bar still gets -1, but the
                // text reads "0:00" rather than a formatted time.
                if (currentPosition != -1) {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText(DurationFormat.formatMillis(currentPosition));
                } else {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            } else {
                // Without a seek bar only the time text updates, and timeCurrentView must be
                // non-null because it hosts the repost.
                currentPosition = radio.audioService.getPosition();
                if (currentPosition != -1)
                    radio.setTimeText(DurationFormat.formatMillis(currentPosition));
                else
                    radio.setTimeText("0:00");
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }

    final Radio56198 radio;
}

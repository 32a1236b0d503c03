/*
 * Updates the Radio56221 seek bar and time text from the audio service's position and re-posts
 * progressTicker after 1000 ms while the service is playing. With a seek bar the bar is updated
 * and used for posting; otherwise only the text changes and the time view posts.
 */
package com.mivorio.dev283381.app336264;

final class ProgressUpdater3 implements Runnable {
    final Radio56221 radio;

    ProgressUpdater3(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int currentPosition = radio.audioService.getPosition();
                // A position of -1 means no position: the text shows 0:00, and the bar is still
                // given -1.
                if (currentPosition != -1) {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText(DurationFormat.formatMillis(currentPosition));
                } else {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setTimeText("0:00");
                }
                // Posting stops once the service is not playing, so pause or stop ends the loop
                // until progressTicker is posted again.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressTicker, 1000);
                }
            } else {
                // This branch posts through timeView, which must be non-null here.
                int currentPosition = radio.audioService.getPosition();
                if (currentPosition != -1) {
                    radio.setTimeText(DurationFormat.formatMillis(currentPosition));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeView.postDelayed(radio.progressTicker, 1000);
                }
            }
        }
    }
}

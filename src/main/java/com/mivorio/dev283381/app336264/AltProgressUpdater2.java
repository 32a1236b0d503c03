/*
 * Updates the Radio56223 seek bar and time text from the audio service's position and re-posts
 * itself after 1000 ms while the service is playing. With a seek bar the bar is updated and used
 * for posting; otherwise only the time text changes and the time view posts.
 */
package com.mivorio.dev283381.app336264;

final class AltProgressUpdater2 implements Runnable {
    final Radio56223 radio;

    AltProgressUpdater2(Radio56223 radio) {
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
                    radio.setCurrentTime(DurationFormat.formatMillis(currentPosition));
                } else {
                    radio.seekBar.setProgress(currentPosition);
                    radio.setCurrentTime("0:00");
                }
                // The loop stops as soon as the service is not playing. It resumes only when
                // progressUpdater is posted again.
                if (radio.audioService.isPlaying()) {
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
                }
            } else {
                // This branch posts through currentTimeView, which must then be non-null.
                int currentPosition = radio.audioService.getPosition();
                if (currentPosition != -1) {
                    radio.setCurrentTime(DurationFormat.formatMillis(currentPosition));
                } else {
                    radio.setCurrentTime("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
                }
            }
        }
    }
}

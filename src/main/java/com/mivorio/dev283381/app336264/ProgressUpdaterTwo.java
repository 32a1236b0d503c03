package com.mivorio.dev283381.app336264;

/**
 * Refreshes the position display and reposts itself every second while audio is playing.
 */
final class ProgressUpdaterTwo
        implements Runnable {

    ProgressUpdaterTwo(Radio56198 radio) {
        this.radio = radio;
    }

    public final void run() {
        if (radio.audioService != null) {
            int currentPosition;
            if (radio.seekBar != null) {
                currentPosition = radio.audioService.getCurrentPosition();
                // A position of -1 means unknown, and the text then shows 0:00.
                if (currentPosition != -1) {
                    radio.seekBar.setProgress(currentPosition);
                    Radio56198.updateTimeText(radio, Radio56198.formatTime(currentPosition));
                } else {
                    radio.seekBar.setProgress(currentPosition);
                    Radio56198.updateTimeText(radio, "0:00");
                }
                // Stopping the repost once playback stops ends the loop; restarting it needs a
                // fresh post.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            } else {
                // Without a seek bar only the time text updates, and the time view carries the
                // repost.
                Radio56198.syncPlayerState();
                currentPosition = radio.audioService.getCurrentPosition();
                if (currentPosition != -1)
                    Radio56198.updateTimeText(radio, Radio56198.formatTime(currentPosition));
                else
                    Radio56198.updateTimeText(radio, "0:00");
                if (radio.audioService.isPlaying())
                    radio.timeCurrentView.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }

    final Radio56198 radio;
}

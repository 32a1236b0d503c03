/*
 * Runs one tick of Radio56208's position display. It reads the bound service's position once,
 * shows it on the seek bar if there is one and in the time text, then posts
 * activity.positionUpdater again one second later for as long as isPlaying is true. Because
 * View.postDelayed runs on the main thread, every tick touches the views on the UI thread.
 */
package com.mivorio.dev283381.app336264;

/**
 * Refreshes the seek bar and the elapsed time, and reschedules itself every second while playing.
 */
final class PositionRunnable implements Runnable {
    final Radio56208 activity;

    PositionRunnable(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // With no bound service nothing is updated and no next run is posted, so the loop stops.
        if (activity.audioService != null) {
            // The position is read once, so the seek bar and the text show the same value.
            int position = activity.audioService.getPosition();
            if (activity.seekBar != null) {
                // A position of -1 means unknown; it still goes to the seek bar, but the time shows 0:00.
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(position != -1 ? DurationFormat.formatMillis(position) : "0:00");
                if (activity.audioService.isPlaying()) {
                    // The next tick is whatever positionUpdater holds at this moment, not
                    // necessarily this instance.
                    activity.seekBar.postDelayed(activity.positionUpdater, 1000);
                }
            } else {
                activity.setCurrentTime(position != -1 ? DurationFormat.formatMillis(position) : "0:00");
                if (activity.audioService.isPlaying()) {
                    // With no seek bar to post on, the time view is used, so it must exist while playing.
                    activity.currentTimeView.postDelayed(activity.positionUpdater, 1000);
                }
            }
        }
    }
}

/*
 * Turns playback broadcasts from the audio service into updates on the owning Radio56197 activity,
 * whose package-private fields and helper methods it reads and calls directly. Every action is
 * ignored unless the activity's playlist matches the one the service holds, so broadcasts about
 * another playlist leave this screen alone. State changes set the play/pause buttons, the time
 * text and its blinking, the seek bar and the track title, and then redraw the list. Position,
 * now-playing text and error broadcasts each update a single view. The receiver keeps no state
 * beyond the activity passed to its constructor.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56197$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio56197 activity;

    public Radio56197$AudioServiceReceiver(Radio56197 activity)
    {
        this.activity = activity;
    }

    /**
     * Maps the broadcast's state string to a PlaybackState by exact enum name. A missing extra or
     * an unknown name yields null instead of letting valueOf throw, and onReceive treats null as a
     * broadcast to drop.
     */
    private static PlaybackState parseState(String state)
    {
        if (state == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(state);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingThisPlaylist is false while the service is unbound or the activity has no
        // playlist, so none of the handling below runs before the service connection is up.
        if (activity.isPlayingThisPlaylist()) {

            if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);

                // An unparseable state returns here, before the list adapter is told to redraw.
                PlaybackState playbackState = parseState(state);
                if (playbackState == null) {
                    return;
                }

                switch (playbackState) {
                    // A track is starting: the title comes from the service, and both the seek bar
                    // and the time text restart from 0:00.
                    case Preparing :
                        // Update "playing" indicator
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.startTimeProgress();

                        // Reset seek bar
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    // updatePlayPauseButtons(false) always shows the play button and hides pause,
                    // whatever the service reports.
                    case Stopped :
                        // Reset the seekbar and time text
                        activity.resetSeekBar();

                        activity.updatePlayPauseButtons(false);
                        // The time stops blinking even on stop. Only Paused makes it blink.
                        activity.startTimeProgress();

                        // Clear the status text unless it already says "no track"
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying refreshes the time from the service and, while it plays,
                    // schedules the next position update.
                    case Playing :
                        activity.updateNowPlaying();
                        activity.updatePlayPauseButtons(true);
                        activity.startTimeProgress();
                        break;
                    // Despite its name, stopTimeProgress calls progressIndicator.startBlinking, so
                    // this is the one state that leaves the time text blinking.
                    case Paused :
                        activity.updatePlayPauseButtons(false);

                        // Stop the indicator updater
                        activity.stopTimeProgress();
                        break;
                    default:
                        break;
                }

                // Refresh to show "playing" state
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches read the same position in milliseconds, with 0 when the extra is
                // missing. The seek bar is moved only while the activity still holds one, because
                // onStop sets it to null.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(DurationFormat.formatMillis(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    activity.setTimeText(DurationFormat.formatMillis(position));
                }

            } else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update "now playing" text
                String title = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise, if the service
                // has stopped and the status line currently shows something other than no_track,
                // the title is blanked, matching what the Stopped case does.
                if (title == null || title.length() == 0) {
                    title = activity.getString(R.string.no_track);
                } else if (activity.audioService != null
                        && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    // Clear text when playback is stopped
                    title = "";
                }
                activity.setTrackTitle(title);

            } else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
                // Show the error in the status line
                String error = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the status line unchanged.
                if (error != null) {
                    activity.setTrackTitle(error);
                }

            }
        }
    }
}

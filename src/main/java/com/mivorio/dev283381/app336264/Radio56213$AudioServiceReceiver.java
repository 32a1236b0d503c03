/*
 * Keeps the owning screen's controls in step with audio service broadcasts, acting only while the
 * service holds that screen's own playlist. State broadcasts switch the play and pause buttons,
 * the blinking time display and the seek bar, then redraw the list. Position broadcasts update the
 * time text, and now-playing-text and error broadcasts replace the track title. All work goes
 * through package-visible fields and methods of the activity given at construction, which
 * registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

// Broadcast receiver for messages from the audio service
public class Radio56213$AudioServiceReceiver extends BroadcastReceiver {
    final Radio56213 activity;

    /**
     * The activity is fixed here, and every broadcast is applied to this one instance.
     */
    public Radio56213$AudioServiceReceiver(Radio56213 parent) {
        activity = parent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only act on the broadcasts while this module's playlist is playing
        String action = intent.getAction();
        // isPlaylistPlaying is false when the activity has no service or no playlist, so
        // broadcasts that arrive before binding, or that concern another playlist, are dropped
        // whole.
        boolean playlistPlaying = activity.isPlaylistPlaying();
        if (playlistPlaying) {
            if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on any other text and on null.
                PlaybackState playState = PlaybackState.valueOf(stateText);
                switch (playState) {
                    // Preparing resets the display for a new track: title from the service, pause
                    // button shown, blinking stopped with the time visible, and both seek bar and
                    // time set to zero.
                    case Preparing: {
                        // Update the track title
                        if (activity.audioService != null) {
                            // The title is read from the service itself, because the state
                            // broadcast carries no title text.
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        // Hide the play button
                        activity.updatePlayButtons(true);

                        // Stop the ticker and show the time
                        if (activity.seekUpdater != null) {
                            if (activity.timeCurrent != null) {
                                activity.seekUpdater.stopBlinking();
                                activity.timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");

                        break;
                    }
                    // Playing re-reads title, position and buttons through refreshPlaybackState,
                    // which also schedules the next position update while playing, then steadies
                    // the time display.
                    case Playing: {
                        activity.refreshPlaybackState();
                        activity.updatePlayButtons(true);
                        if (activity.seekUpdater != null) {
                            if (activity.timeCurrent != null) {
                                activity.seekUpdater.stopBlinking();
                                activity.timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the time blinking; the shown
                    // position is left unchanged.
                    case Paused: {
                        // Show the play button
                        activity.updatePlayButtons(false);
                        if (activity.seekUpdater != null) {
                            activity.seekUpdater.startBlinking();
                        }
                        break;
                    }
                    // Stopped looks the seek bar up again if onStop released it, zeroes position
                    // and time, shows the play button and steadies the time display.
                    case Stopped: {
                        // Clear the seek bar and time text
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");

                        // Show the play button
                        activity.updatePlayButtons(false);
                        if (activity.seekUpdater != null) {
                            if (activity.timeCurrent != null) {
                                activity.seekUpdater.stopBlinking();
                                activity.timeCurrent.setVisibility(View.VISIBLE);
                            }
                        }
                        
                        // Clear the track title
                        if ((activity.statusText != null)
                                && (!activity.statusText.equals(activity.getString(
                                        R.string.no_track)))) {
                            // The title is blanked only when one is set and it isn't the no-track
                            // text, so a "no track" message survives a stop.
                            activity.setTrackTitle("");
                        }
                    }
                }
                // The list adapter is told to redraw after every state broadcast, including states
                // the switch above does not handle.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the play time
                if (activity.seekBar != null) {
                    // The seek bar's progress takes the raw millisecond position, so its range
                    // must be in milliseconds too; for example, a SEEK_POSITION of 95000 sets a
                    // progress of 95000.
                    int millisecs = intent.getIntExtra(
                            "com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(millisecs);
                    activity.setTimeText(DurationFormat.formatMillis(millisecs));
                }
                else {
                    // Without a seek bar the time text is still updated, from the same extra with
                    // the same default of 0.
                    int offsetInMillisecs = intent.getIntExtra(
                            "com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    activity.setTimeText(DurationFormat.formatMillis(offsetInMillisecs));
                }
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Update the track title
                String text = intent.getStringExtra(
                        "com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
                // Example: a missing or empty extra becomes the no-track string. A real title that
                // arrives while the service reports Stopped becomes an empty title, unless no
                // title is set yet or the current title is the no-track text.
                if ((text == null) || (text.length() == 0)) {
                    text = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null)
                        && (activity.audioService.getState() == PlaybackState.Stopped)
                        && (activity.statusText != null)
                        && (!activity.statusText.equals(activity.getString(R.string.no_track)))) {
                    // Don't show the text while playback is stopped
                    text = "";
                }
                activity.setTrackTitle(text);
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; a missing one leaves the title
                // as it was.
                String errorText = intent
                        .getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    activity.setTrackTitle(errorText);
                }
            }
        }
    }
}

/*
 * Relays playback broadcasts from the audio service to the list screen passed to the constructor.
 * An intent is ignored unless the screen's playlist matches the one the service plays. Otherwise
 * the action string picks one branch. State changes switch the play and pause buttons, the
 * blinking of the elapsed-time label and the seek bar, then make the list adapter redraw. Position
 * changes move the seek bar and the time label. Now-playing text and error messages go into the
 * track title through setTrackTitle, which also keeps the activity's statusText in step.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56208$AudioServiceReceiver extends BroadcastReceiver {
    final Radio56208 activity;

    public Radio56208$AudioServiceReceiver(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about any other playlist are dropped whole, errors included, so a service
        // playing a different list never touches this screen.
        if (activity.isPlaybackActive()) {
            if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name ends handling silently, before the adapter
                // refresh at the end of the branch.
                if (stateName == null) {
                    return;
                }
                PlaybackState playbackState;
                try {
                    playbackState = PlaybackState.valueOf(stateName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (playbackState) {
                    // A new track is starting, so the title comes straight from the service and
                    // the pause button is shown. The time label stops blinking and the seek bar
                    // and time are reset to 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.resumeProgressTicker();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;

                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.resumeProgressTicker();
                        // The title is blanked only when it holds something other than the
                        // no_track string. A null statusText leaves the title as it is.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.resumeProgressTicker();
                        break;

                    // A pause makes the time label blink rather than hiding it, so the last
                    // position stays readable.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.pauseProgressTicker();
                        break;

                    default:
                        break;
                }
                // Reached for every known state, default included, so rows are rebuilt against the
                // new state. The list adapter must be a BaseAdapter or the cast throws.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // A missing extra counts as position 0, and the same value drives the seek bar
                    // and the text from DurationFormat.formatMillis.
                    int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String result = DurationFormat.formatMillis(position);
                    activity.setCurrentTime(result);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    String result = DurationFormat.formatMillis(position);
                    activity.setCurrentTime(result);
                }
            } else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. While the service is stopped
                // and the title shows something else, the new text is replaced by "", so a stopped
                // player keeps a blank title. Example: state Stopped, title "Song A", incoming
                // "Song B" gives a title of "".
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
                        && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title unchanged.
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}

/*
 * Applies playback broadcasts from the audio service to a Radio56199 screen, but only while the
 * service is playing that screen's own playlist. A STATE_CHANGED broadcast names a PlaybackState.
 * For each state the receiver sets or keeps the seek bar, the time text, the play/pause buttons,
 * the blink ticker and the title, and then asks the list adapter to redraw. POSITION_CHANGED moves
 * the seek bar and the time text, NOW_PLAYING_TEXT_CHANGED and ERROR set the title line, and
 * TRACK_CHANGED is matched but does nothing. The receiver writes straight into the screen's
 * package-visible fields. Registered without a handler, it runs on the main thread, where those
 * views live.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56199$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Screen whose views and fields this receiver reads and updates; fixed at construction.
     */
    final Radio56199 radio;
    
    public Radio56199$AudioServiceReceiver(Radio56199 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action is dropped unless the service's playlist matches this screen's;
        // isPlayingPlaylist is also false when either the service or the screen's playlist is
        // null.
        boolean isOurPlaylist = radio.isPlayingPlaylist();
        if (isOurPlaylist) {
            if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
                intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the STATE extra is not a
                // PlaybackState name, and NullPointerException if the extra is missing.
                PlaybackState state = PlaybackState.valueOf(stateText);
                
                switch(state) {
                    case Stopped: {
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference; the other branches only use it when it is already set.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        // A stop returns the position display to zero and shows the play button.
                        radio.setTimeText("0:00");
                        radio.updatePlayPauseButtons(false);
                        // The ticker started for Paused is stopped and the time view is made
                        // visible again; both objects must exist before either is touched.
                        if (radio.progressController != null && radio.currentTimeView != null) {
                            radio.progressController.stopBlinking();
                            radio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only when it does not already show the no-track
                        // placeholder, so that placeholder survives a stop.
                        if (radio.statusText != null
                                && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                    case Preparing: {
                        // While preparing, the title shows the service's now-playing text and the
                        // buttons already show pause, before any position has arrived.
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPauseButtons(true);
                        if (radio.progressController != null && radio.currentTimeView != null) {
                            radio.progressController.stopBlinking();
                            radio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updateNowPlaying refreshes the title, the time and the buttons, and
                        // posts the position updater while the service is playing.
                        radio.updateNowPlaying();
                        radio.updatePlayPauseButtons(true);
                        if (radio.progressController != null && radio.currentTimeView != null) {
                            radio.progressController.stopBlinking();
                            radio.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Paused shows the play button and starts the ticker; the time text keeps
                        // its last value.
                        radio.updatePlayPauseButtons(false);
                        if (radio.progressController != null) {
                            radio.progressController.startBlinking();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                
                // Runs after every state so the rows can redraw; the cast throws
                // ClassCastException if the list adapter is not a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
                if (radio.seekBar != null) {
                    // The position is in milliseconds, as passed to formatMillis, and the same
                    // number is used as the seek bar progress; a missing extra gives 0, which
                    // shows as the start.
                    int duration = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(duration);
                    radio.setTimeText(DurationFormat.formatMillis(duration));
                }
                else {
                    // Without a seek bar, only the time text follows the position.
                    int duration = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                    radio.setTimeText(DurationFormat.formatMillis(duration));
                }
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track placeholder.
                if (titleText == null || titleText.length() == 0) {
                    titleText = radio.getString(R.string.no_track);
                }
                else if (radio.audioService != null
                        && radio.audioService.getState() == PlaybackState.Stopped  
                        && radio.statusText != null
                        && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                    // Non-empty text that arrives after the service has stopped blanks the title,
                    // unless the title already shows the placeholder, the same rule the Stopped
                    // branch follows.
                    titleText = "";
                }
                radio.setTrackTitle(titleText);
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String error = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                if (error != null) {
                    radio.setTrackTitle(error);
                }
            }
        }
    }
}

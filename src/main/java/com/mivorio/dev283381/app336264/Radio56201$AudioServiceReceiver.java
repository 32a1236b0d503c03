/*
 * Turns the audio service's status broadcasts into changes on the Radio56201 screen it was built
 * with. onReceive first checks that the bound service is playing the screen's own playlist, then
 * dispatches on the action. A state change is parsed from its name into PlaybackState and sets the
 * play/pause buttons, the blinking of the time, the seek bar and the title, then redraws the list.
 * Position, now-playing text and error broadcasts set the seek bar, time or title. It reads and
 * writes the screen's package-visible fields directly, such as seekBar, controlsHider,
 * currentTimeView and statusText. The screen creates and registers it in onStart and unregisters
 * it in onStop.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

    /**
     * Broadcast receiver for handling audio service broadcasts.
     */
    public class Radio56201$AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The screen whose views and fields every branch updates; fixed by the constructor.
         */
        final Radio56201 activity;

        public Radio56201$AudioServiceReceiver(Radio56201 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are dropped unless the service's playlist matches the screen's, so
            // playback of another playlist does not move these controls. The check is also false
            // while the screen is unbound and audioService is null.
            if (activity.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
                    // A missing or unknown state name gives null and ends handling here, so the
                    // list is not redrawn for it.
                    PlaybackState state = parseState(stateString);
                    if (state == null) {
                        return;
                    }
                    switch (state) {
                        case Preparing: {
                            // Preparing: the title is taken from the service when bound and the
                            // pause button is shown. The time stops blinking and stays visible,
                            // and position and time go back to zero for the new track.
                            if (activity.audioService != null) {
                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                            }
                            activity.updatePlayPauseButtons(true);
                            // Show the controls
                            if (activity.controlsHider != null && activity.currentTimeView != null) {
                                activity.controlsHider.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // The cached seek bar is cleared in the screen's onStop, so it is
                            // looked up again from the layout before being reset.
                            if (activity.seekBar == null) {
                                activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                            }
                            if (activity.seekBar != null) {
                                activity.seekBar.setProgress(0);
                            }
                            activity.setCurrentTime("0:00");
                            activity.updatePlayPauseButtons(false);
                            // Show the controls
                            if (activity.controlsHider != null && activity.currentTimeView != null) {
                                activity.controlsHider.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // statusText holds the last title passed to setTrackTitle. The title
                            // is cleared on stop unless it already shows the no-track text, which
                            // is kept.
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                            break;
                        }
                        case Paused: {
                            // Paused: the play button is shown, and the elapsed time starts
                            // blinking until a Preparing, Stopped or Playing broadcast stops it.
                            activity.updatePlayPauseButtons(false);
                            if (activity.controlsHider != null) {
                                activity.controlsHider.startBlinking();
                            }
                            break;
                        }
                        case Playing: {
                            // updateNowPlaying also schedules the position updater one second
                            // ahead when the service reports it is playing.
                            activity.updateNowPlaying();
                            activity.updatePlayPauseButtons(true);
                            // Show the controls
                            if (activity.controlsHider != null && activity.currentTimeView != null) {
                                activity.controlsHider.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                    }
                    
                    // Every parsed state ends here so the rows redraw with the new playback state.
                    // The cast expects a BaseAdapter, and a null adapter is skipped.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // The same value drives the seek bar progress and the time text. A
                        // position of 90000 sets progress 90000 and shows formatMillis(90000); a
                        // missing extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(position);
                        activity.setCurrentTime(DurationFormat.formatMillis(position));
                    }
                    else {
                        // Without a seek bar only the time text changes.
                        int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
                        activity.setCurrentTime(DurationFormat.formatMillis(position));
                    }
                }
                else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
                    // Non-empty text is shown, except that it is blanked while the service is
                    // stopped and the title is not the no-track text, as the Stopped branch does.
                    // Empty or missing text shows the no-track string instead.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                            if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    else {
                        nowPlayingText = activity.getString(R.string.no_track);
                    }
                    
                    activity.setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one leaves the
                    // title as it was.
                    String msg = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        activity.setTrackTitle(msg);
                    }
                }
            
            }
        }

        /**
         * Enum.valueOf matches the constant name exactly and is case-sensitive. So "Paused" gives
         * PlaybackState.Paused, while "paused" throws and yields null, as does a null name.
         */
        private static PlaybackState parseState(String name) {
            if (name == null) {
                return null;
            }
            try {
                return Enum.valueOf(PlaybackState.class, name);
            }
            catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

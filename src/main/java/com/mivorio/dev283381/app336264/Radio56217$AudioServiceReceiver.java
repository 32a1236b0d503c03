/*
 * Turns the audio service's broadcasts into updates of the radio screen's controls, time text,
 * seek bar and title. Every action is ignored unless the service is playing this screen's
 * playlist, as isPlayingHere reports, so another screen's playback never disturbs this one. State
 * changes also redraw the list rows. Position changes move the seek bar and elapsed time, and text
 * and error broadcasts set the title.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56217$AudioServiceReceiver extends BroadcastReceiver {
    final Radio56217 activity;
    
    public Radio56217$AudioServiceReceiver(Radio56217 activity) {
    	this.activity = activity;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Update the time index and "now playing" text only while this playlist is playing
		if (activity.isPlayingHere()) {
			if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
				// on a missing or unknown name.
				switch (PlaybackState.valueOf(stateName)) {
				// A new track is starting, so the title comes from the service, the pause control
				// shows and the time stops blinking. The seek bar and the time both restart at
				// zero.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayControls(true);
					if ( activity.controlsAutoHider != null && activity.currentTimeView != null ) {
						activity.controlsAutoHider.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if ( activity.seekBar != null ) {
						activity.seekBar.setProgress(0);
					}
					activity.setElapsedText("0:00");
					break;
				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayControls(true);
					if ( activity.controlsAutoHider != null && activity.currentTimeView != null ) {
						activity.controlsAutoHider.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused keeps the position but blinks the time and shows the play control.
				case Paused:
					activity.updatePlayControls(false);
					if ( activity.controlsAutoHider != null ) {
						activity.controlsAutoHider.startBlinking();
					}
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop drops the cached one.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);				
					}
			        if (activity.seekBar != null) {
			        	activity.seekBar.setProgress(0);
			        }
					activity.setElapsedText("0:00");
					activity.updatePlayControls(false);
					if ( activity.controlsAutoHider != null && activity.currentTimeView != null ) {
						activity.controlsAutoHider.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clears the title after a stop, unless it already shows the no-track text,
					// which stays.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn on every state change so they show the new playback state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
				if ( activity.seekBar != null ) {
					// The position is in milliseconds and drives both the seek bar progress and
					// the elapsed text; without a seek bar only the text moves.
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setElapsedText(DurationFormat.formatMillis(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.setElapsedText(DurationFormat.formatMillis(position));
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes
			} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				{
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no-track string. For example, a stopped
					// service sending some text while the title reads anything but the no-track
					// string leaves the title blank, the same as the Stopped case.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = activity.getString(R.string.no_track);
					} else if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped)) {
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					activity.setTrackTitle(nowPlayingText);
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title as it is.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}

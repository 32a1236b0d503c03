/*
 * Turns the audio service's broadcasts into updates of the Radio56223 screen's title, play and
 * pause buttons, seek bar, elapsed time and list rows. Every broadcast is ignored unless the
 * screen's playlist is the one the service is playing. When that holds, the action picks the
 * branch: a state change also redraws the list, a position change moves the seek bar and time, and
 * a title change or error sets the title. All work goes through package-visible fields and methods
 * of the activity passed to the constructor.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56223$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once by the constructor; the screen registers this receiver in onStart and unregisters
	 * it in onStop.
	 */
	final Radio56223 activity;

	public Radio56223$AudioServiceReceiver(Radio56223 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// isPlayingPlaylist is false while the service is unbound, so broadcasts that arrive
		// before binding or after a playlist switch change nothing on screen.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
				String newStateName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws on a missing or unknown state name, so the sender must
				// always put a valid state extra.
				PlaybackState newState = PlaybackState.valueOf(newStateName);
				switch (newState) {
					// A new track is starting: show its title, show the pause button, stop any
					// paused blinking and put progress back at zero.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayButtons(true);
						activity.stopTimeBlinking();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;

					// Clears the title only when it shows something other than the no-track text,
					// so a no-track message is kept after stopping.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayButtons(false);
						activity.stopTimeBlinking();
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						activity.updatePlayback();
						activity.updatePlayButtons(true);
						activity.stopTimeBlinking();
						break;

					// Pause keeps the position and makes the time text blink until the next
					// Preparing, Playing or Stopped state stops it.
					case Paused:
						activity.updatePlayButtons(false);
						activity.startTimeBlinking();
						break;

					default:
						break;
				}

				// Rows may show the current track and its state, so the list is redrawn after
				// every state change, whatever the state.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the time text is still updated from the same extra; a missing
				// extra counts as position 0.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(DurationFormat.formatMillis(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(DurationFormat.formatMillis(position));
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
				// A null or empty text falls back to the no-track string rather than leaving a
				// blank title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = activity.getString(R.string.no_track);
				} else {
					// With the service stopped, a new title would be stale, so it is blanked
					// unless the screen already shows the no-track text.
					if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}	
				}

				activity.setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here.
			} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
				// Errors without a message leave the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}

/*
 * Turns audio service broadcasts into updates of the radio list screen: play state, seek position,
 * now-playing text and errors. Every broadcast is dropped unless the screen's playlist matches the
 * one the service holds, so broadcasts about another playlist leave this screen alone. The
 * receiver reads and writes the activity's package fields (seekBar, statusText, audioService)
 * directly and calls its static and instance helpers.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56221$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Created by the screen in onStart and unregistered in onStop, so activity is the live screen
	 * for the whole registration.
	 */
	public Radio56221$AudioServiceReceiver(Radio56221 activity) {
		super();
		this.activity = activity;
	}

	final Radio56221 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (this.activity.isPlaylistPlaying()) {
			if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name ends handling before the list is redrawn.
				if (stateName == null) {
					return;
				}
				PlaybackState state;
				try {
					state = PlaybackState.valueOf(stateName);
				} catch (IllegalArgumentException ex) {
					return;
				}
				// In the cases below, startProgressTicker ends the time view's blink and shows it,
				// while stopProgressTicker starts the blink, which marks a pause.
				switch (state) {
					case Playing: {
						this.activity.refreshPlaybackUi();
						this.activity.updatePlayPauseButtons(true);
						Radio56221.startProgressTicker(this.activity);
						break;
					}
					case Paused: {
						this.activity.updatePlayPauseButtons(false);
						Radio56221.stopProgressTicker(this.activity);
						break;
					}
					// Preparing takes the title from the service and resets the seek bar and time
					// to zero before playback begins.
					case Preparing: {
						if (this.activity.audioService != null) {
							this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
						}
						this.activity.updatePlayPauseButtons(true);
						Radio56221.startProgressTicker(this.activity);
						if (this.activity.seekBar != null) {
							this.activity.seekBar.setProgress(0);
						}
						this.activity.setTimeText("0:00");
						break;
					}
					case Stopped: {
						Radio56221.resetSeekBar(this.activity);
						this.activity.updatePlayPauseButtons(false);
						Radio56221.startProgressTicker(this.activity);
						// The title is blanked unless it already shows the no-track text, so that
						// placeholder survives a stop.
						if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
							this.activity.setTrackTitle("");
						}
						break;
					}
				}
				// Every parsed state redraws the rows so they reflect the new state.
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
				if (this.activity.seekBar != null) {
					// The position extra is in milliseconds, default 0; the same value drives the
					// seek bar and the formatted time text.
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					this.activity.setTimeText(DurationFormat.formatMillis(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					this.activity.setTimeText(DurationFormat.formatMillis(position));
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track placeholder; while stopped, any other text becomes
				// blank unless the title already shows that placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = this.activity.getString(R.string.no_track);
				} else if (this.activity.audioService != null && this.activity.audioService.getState() == PlaybackState.Stopped) {
					if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				this.activity.setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				// An error broadcast without a message leaves the title as it is.
				if (errorMessage != null) {
					this.activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}

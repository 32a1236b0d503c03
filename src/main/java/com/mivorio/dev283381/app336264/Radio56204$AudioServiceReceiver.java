/*
 * Turns the audio service's broadcasts into updates of the Radio56204 screen: time text, seek bar,
 * play and pause buttons, the blinking time indicator, the track title and the list rows. Each
 * branch reads one intent extra and writes into the activity's package-private fields and setters,
 * finding views lazily where the activity has none yet.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56204$AudioServiceReceiver extends BroadcastReceiver {
	final Radio56204 radio;
	
	public Radio56204$AudioServiceReceiver(Radio56204 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String state;
		String action = intent.getAction();
    	// Every broadcast is dropped, errors and position ticks included, unless the screen's
    	// playlist matches the one the service holds, so another playlist's playback never touches
    	// this screen.
    	if (!radio.isPlaylistActive()) {
    		return;
    	}
		if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
	    	String stateKey = "com.mivorio.dev283381.app336264.extra.STATE";
			state = intent.getStringExtra(stateKey);
    		String key = "com.mivorio.dev283381.app336264.extra.PLAYER_TYPE";
    		intent.getIntExtra(key, 0);
    		// The state extra must hold the exact name of a PlaybackState constant, or
    		// Enum.valueOf throws; states with no case below only reach the list refresh.
    		PlaybackState playbackState = PlaybackState.valueOf(state);
    		switch (playbackState) {
    		case Stopped:
    			// onStop clears the seek bar reference, so it is found again before being reset to
    			// the start.
    			if (radio.seekBar == null) {
					radio.seekBar =
						(SeekBar)	radio.findViewById(R.id.seekbar);
				}
				if (radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
		   		radio.setTimeText("0:00");
		   		radio.updatePlayPauseButtons(false);
		   		if (radio.indicatorController != null &&
	    				radio.currentTimeView != null) {
	    			radio.indicatorController.stopBlinking();
	    			radio.currentTimeView.setVisibility(View.VISIBLE);
	    		}
		   		// The title is blanked unless it already shows the no-track text or was never set.
		   		if (radio.statusText != null &&
		   				!radio.statusText.equals(radio.getString(R.string.no_track))) {
		   			radio.setTrackTitle("");
		   		}
	    		break;
    		case Paused:
				radio.updatePlayPauseButtons(false);
				if (radio.indicatorController != null) {
	    			radio.indicatorController.startBlinking();
	    		}
				break;
    		case Playing:
				// Passing true shows the pause button, because the playlist was already checked as
				// active above.
				radio.updatePlaybackUi();
				radio.updatePlayPauseButtons(true);
				if (radio.indicatorController != null &&
	    				radio.currentTimeView != null) {
	    			radio.indicatorController.stopBlinking();
	    			radio.currentTimeView.setVisibility(View.VISIBLE);
	    		}
				break;
    		// A track being prepared shows the service's now-playing text, a zeroed time and seek
    		// bar, and the pause button.
    		case Preparing:
    			if (radio.audioService != null) {
	    			radio.setTrackTitle(radio.audioService.getNowPlayingText());
    			}
    			radio.updatePlayPauseButtons(true);
	    		if (radio.indicatorController != null &&
	    				radio.currentTimeView != null) {
	    			radio.indicatorController.stopBlinking();
	    			radio.currentTimeView.setVisibility(View.VISIBLE);
	    		}
	    		if (radio.seekBar != null) {
					radio.seekBar.setProgress(0);
				}
	    		radio.setTimeText("0:00");
	    		break;
    		}
    		// List rows are redrawn after any state change so their markers follow the service.
    		BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
		} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
			// The position is in milliseconds; the seek bar moves only if it was already found,
			// while the time text updates either way.
			if (radio.seekBar != null) {
				String seekKey = "com.mivorio.dev283381.app336264.extra.SEEK_POSITION";
				int seekPosition =
					intent.getIntExtra(seekKey, 0);
				radio.seekBar.setProgress(seekPosition);
				radio.setTimeText(DurationFormat.formatMillis(seekPosition));
			} else {
				String seekKey = "com.mivorio.dev283381.app336264.extra.SEEK_POSITION";
				int seekPosition =
					intent.getIntExtra(seekKey, 0);
				radio.setTimeText(DurationFormat.formatMillis(seekPosition));
			}
		} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String nowPlayingText = "";
			String titleKey = "com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT";
			nowPlayingText =
				intent.getStringExtra(titleKey);
			// An empty or missing text becomes the no-track string; a real text is blanked when
			// the service is stopped and the title is something other than the no-track string.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = radio.getString(R.string.no_track);
			} else if (radio.audioService != null &&
					radio.audioService.getState() == PlaybackState.Stopped &&
					radio.statusText != null &&
					!radio.statusText.equals(radio.getString(R.string.no_track))) {
				nowPlayingText = "";
			}
			radio.setTrackTitle(nowPlayingText);
		} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
			// Track changes need no handling here.
		} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
			String errorKey = "com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE";
			String text = intent.getStringExtra(errorKey);
			if (text != null) {
				radio.setTrackTitle(text);
			}
		}
	}
}

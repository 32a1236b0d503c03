/*
 * Applies audio service broadcasts to the list screen, but only while the service is playing this
 * screen's playlist, as reported by isPlayingPlaylist. State changes drive the play and pause
 * buttons, the time ticker, the seek bar and the track title, and each one redraws the list
 * adapter so rows show the current track. Position broadcasts move the seek bar and time text.
 * Now-playing text and error broadcasts go to setTrackTitle. The activity registers this receiver
 * in onStart and unregisters it in onStop, so it only runs while the screen is started.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * BroadcastReceiver for the AudioService
 */
public class Radio56215$AudioServiceReceiver extends BroadcastReceiver {
    // The owning activity
	final Radio56215 activity;
	
	public Radio56215$AudioServiceReceiver(Radio56215 activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unused")
	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
    	
    	// Handle the broadcast if the active
    	// session is for this list
    	Radio56215 activity = this.activity;
    	// Every broadcast, including errors, is dropped when the service holds a different
    	// playlist or no service is bound, so another screen's playback never repaints this one.
    	if (activity.isPlayingPlaylist()) {
	    	if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
    			// Get player state and update views
	    		String stateText = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
	    		int serviceTypeCode = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
	    		// Enum.valueOf throws IllegalArgumentException for a name that is not a
	    		// PlaybackState constant, and NullPointerException when the STATE extra is
	    		// missing, so the sender must always include a valid state name.
	    		PlaybackState playerState = PlaybackState.valueOf(stateText);
	    		
	    		switch (playerState) {
	    		// Stopped returns the controls to idle: seek bar and time go to 0:00. The title is
	    		// cleared only if it shows something other than the no_track placeholder, so the
	    		// placeholder stays visible.
	    		case Stopped:
		    		activity.resetPlaybackView();
	    			activity.updatePlayButtons(false);
		    		activity.showTimeTicker();
		    		if (activity.statusText != null) {
		    			if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
		    			}
		    		}
		    		break;
				// Preparing shows the service's now-playing text and the pause button, and zeroes
				// the position before any POSITION_CHANGED arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayButtons(true);
		    		activity.showTimeTicker();
		    		if (activity.seekBar != null) {
		    			activity.seekBar.setProgress(0);
		    		}
		    		activity.setTimeText("0:00");
		    		break;
				// refreshPlaybackUi re-reads the service position and, while playing, schedules
				// the position updater one second later.
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayButtons(true);
		    		activity.showTimeTicker();
		    		break;
				// A pause keeps the last time but makes it blink through stopTimeTicker.
				case Paused:
					activity.updatePlayButtons(false);
		    		activity.stopTimeTicker();
		    		break;
				default:
					break;
	    		}
	    		// The redraw follows every state change, including the default case, so row
	    		// indicators follow the service state.
	    		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	    	} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
    			// Update seek bar and time text
				int position;
	    		// The position is read in both branches, so the time text updates even before the
	    		// seek bar has been looked up.
	    		SeekBar bar = activity.seekBar;
	    		if (bar != null) {
	    			position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
	    			bar.setProgress(position);
	    		} else {
	    			position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
	    		}
	    		// The SEEK_POSITION extra is in milliseconds, and a missing extra shows as zero.
	    		activity.setTimeText(DurationFormat.formatMillis(position));
	    	} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Display the now playing text, or clear it
	    		// if the stream has stopped.
	    		String text = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
	    		// An empty or missing text shows the no_track placeholder. A real text is replaced
	    		// by an empty title when the service has stopped, unless the title already shows
	    		// the placeholder or statusText is null.
	    		if (text == null || text.length() == 0) {
	    			text = activity.getString(R.string.no_track);
	    		} else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
					if (activity.statusText != null) {
						if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
							text = "";
						}
					}
	    		}
	    		activity.setTrackTitle(text);
	    	} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
	    		// Nothing to do
	    	} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
	    		String message = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				// A missing message leaves the current title untouched.
				if (message != null) {
					activity.setTrackTitle(message);
				}
	    	}
    	}
	}
}

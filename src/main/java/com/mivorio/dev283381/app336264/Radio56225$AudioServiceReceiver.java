/*
 * Turns playback broadcasts from the audio service into updates of the activity's playback views.
 * A broadcast is ignored unless the activity's playlist matches the one the service holds. A state
 * change sets the title, the play and pause buttons, the elapsed time and the blinking, then
 * redraws the list. A position change moves the seek bar and the time, a now-playing change sets
 * the title, and an error shows its message as the title. The receiver writes through the activity
 * passed to its constructor, using its package-level fields and static helpers.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56225$AudioServiceReceiver extends BroadcastReceiver {
	final Radio56225 activity;

	public Radio56225$AudioServiceReceiver(Radio56225 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// isPlayingPlaylist is also false while the service is not connected, so broadcasts that
		// arrive before the bind completes are dropped.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue =
					intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
				intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name the enum lacks and
				// NullPointerException when the STATE extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateValue);
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						Radio56225.showTrackTitle(activity, activity.audioService.getNowPlayingText());
					}
					Radio56225.updateButtons(activity, true);
					Radio56225.stopTimeBlink(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
	                Radio56225.showCurrentTime(activity, "0:00");
					break;
				case Stopped:
					Radio56225.resetProgress(activity);
					Radio56225.updateButtons(activity, false);
					Radio56225.stopTimeBlink(activity);
				    if (activity.statusText != null) {
				    	// The title is blanked only when it is not already the no-track text, so
				    	// that placeholder stays after a stop.
				    	if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
				    		Radio56225.showTrackTitle(activity, "");
				    	}
				    }
					break;
				case Playing:
					Radio56225.usesSeekBar();
					Radio56225.isRadio();
					activity.refreshPlaybackUi();
					Radio56225.updateButtons(activity, true);
					Radio56225.stopTimeBlink(activity);
				    break;
				case Paused:
					Radio56225.updateButtons(activity, false);
					Radio56225.startTimeBlink(activity);
					break;
				default:
					break;
				}
				// Every state change, whichever case ran, ends with a list redraw so the rows are
				// rebound.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {					
				// Without a seek bar only the time text moves, for example position 65000 ms is
				// formatted through formatTime.
				if (activity.seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					Radio56225.showCurrentTime(activity, Radio56225.formatTime(pos));
				} else {
					Radio56225.isRadio();
					int pos = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					Radio56225.showCurrentTime(activity, Radio56225.formatTime(pos));
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio56225.showsNowPlayingText();
				String content = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
				// Non-empty text is replaced by an empty title while the service is stopped and a
				// real title is shown. Empty or missing text falls back to the no-track string.
				if ((content != null) && (content.length() != 0)) {
					if ((activity.audioService != null) &&
						(activity.audioService.getState() == PlaybackState.Stopped) &&
						(activity.statusText != null) &&
						(!activity.statusText.equals(activity.getString(R.string.no_track)))) {
						content = "";
					}
				} else {
					content = activity.getString(R.string.no_track);
				}
				Radio56225.showTrackTitle(activity, content);
			} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {					
			} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {					
				String content = 
					intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				if (content != null) {			
					Radio56225.showTrackTitle(activity, content);
				}
			}
		}
	}
}

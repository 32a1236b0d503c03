/*
 * Turns playback broadcasts into updates of the radio screen's controls. Each broadcast is ignored
 * unless the screen's playlist matches the one the audio service holds. State changes switch the
 * play and pause buttons, the time blink, the seek bar and the title, and then refresh the list so
 * the rows follow the current track. Position broadcasts move the seek bar and the time text,
 * while now-playing text and error broadcasts set the title line. The receiver keeps no state of
 * its own besides the screen, and it works only through that screen's package-level members.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio56219$AudioServiceReceiver extends BroadcastReceiver {
	final Radio56219 activity;
	
	public Radio56219$AudioServiceReceiver(Radio56219 activity) {
		this.activity = activity;
	}
	
	// Received a broadcast from AudioService. Update.
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Broadcasts about another playlist must not touch this screen. This check also returns
		// when the service is unbound, since isPlaylistActive needs audioService.
		if (!activity.isPlaylistActive()) {
			return;
		}

		if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
			// The playback state changed, possibly track number or paused/playing.
			final String stateString = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
			final int type = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
			
			// valueOf throws if the state extra is missing or is not the name of a constant, so
			// every STATE_CHANGED sender must put one.
			switch (PlaybackState.valueOf(stateString)) {
			case Preparing:
				if (activity.audioService != null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();
				if (activity.seekBar != null) {
					activity.seekBar.setProgress(0);
				}
				activity.setCurrentTime("0:00");
				break;
			case Stopped:
				activity.resetProgress();
				activity.updatePlayPauseButtons(false);
				activity.stopTimeBlink();
				// statusText holds the last title passed to setTrackTitle. A stop clears the title
				// only when it isn't already the no-track text, so that message stays on screen.
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
				break;
			case Playing:
				activity.updatePlaybackUi();
				activity.updatePlayPauseButtons(true);
				activity.stopTimeBlink();
				break;
			case Paused:
				activity.updatePlayPauseButtons(false);
				activity.startTimeBlink();
				break;
			default :
				break;
			}

			// The current track state has changed. Update the list.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			// Runs for every state, including the ones the switch ignores, so the rows redraw
			// their current-track marker.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
			// onStop drops the seek bar and only resetProgress looks it up again, so it can be
			// null here. The time text is still updated from the same position, in milliseconds,
			// that the seek bar takes as progress.
			if (activity.seekBar != null) {
				int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setCurrentTime(DurationFormat.formatMillis(position));
			} else {
				int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
				activity.setCurrentTime(DurationFormat.formatMillis(position));
			}
		} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			final String newTrackTitle = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
			String status = "";
			// A missing or empty text shows the no-track string instead.
			if (newTrackTitle == null ||
				newTrackTitle.length() == 0) {
				status = activity.getString(R.string.no_track);
			} else {
				status = newTrackTitle;
				// While the service is stopped, a real title is shown only if the screen has no
				// title yet or shows the no-track text. Otherwise the title is cleared.
				if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					status = "";
				}
			}
			activity.setTrackTitle(status);
		} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
			// An error broadcast without a message leaves the title as it is.
			final String error = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
			if (error != null) {
				activity.setTrackTitle(error);
			}
		}
	}
}

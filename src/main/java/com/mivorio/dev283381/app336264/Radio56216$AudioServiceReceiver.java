/*
 * Turns playback service broadcasts into updates of the radio screen's controls, but only while
 * the service holds a playlist that matches the screen's own. State broadcasts switch the
 * play/pause buttons, start or stop the blinking of the current time, reset the seek bar and
 * refresh the list rows. Position broadcasts move the seek bar and the time text. Now-playing text
 * and error broadcasts replace the track title. The receiver reads and writes the activity's
 * package-visible fields directly (seekBar, currentTimeView, progressController, statusText),
 * which the activity's own methods also use, so a field cleared in onStop is seen here as null.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio56216$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The screen this receiver updates. It is fixed at construction because the activity creates
	 * the receiver in onStart and drops it in onStop.
	 */
	final Radio56216 activity;
	
	public Radio56216$AudioServiceReceiver(Radio56216 activity){
		this.activity = activity;
	}

	/**
	 * Maps the STATE extra to a PlaybackState by enum name, returning null for a missing or
	 * unknown name so the broadcast is ignored. For example, "Playing" gives Playing, but
	 * "playing" gives null because valueOf is case-sensitive.
	 */
	private static PlaybackState parseState(String stateName) {
		if (stateName == null)
			return null;
		try {
			return PlaybackState.valueOf(stateName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Every broadcast is ignored when the service holds another playlist, so playback started
		// elsewhere never changes these controls.
		if (activity.isPlayingPlaylist()) {
			if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
				// An unknown state ends handling here, before the list rows are refreshed below.
				PlaybackState state = parseState(stateName);
				if (state == null)
					return;
				switch (state) {
				case Playing:
					activity.updateNowPlaying();
					activity.updatePlayPauseButtons(true);
					// Stopping the blink is always paired with setting the time view visible, here
					// and in the Stopped and Preparing cases.
					if ((activity.progressController != null)
							&& (activity.currentTimeView != null)) {
						activity.progressController.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.progressController != null)
						activity.progressController.startBlinking();
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again before being reset to 0.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity
								.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					activity.updatePlayPauseButtons(false);
					if ((activity.progressController != null)
							&& (activity.currentTimeView != null)) {
						activity.progressController.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is cleared unless it is null or already shows the no-track
					// text. The empty branch keeps that message in place.
					if ((activity.statusText == null) || activity.statusText.equals(activity.getString(R.string.no_track))) {
					} else
						activity.setTrackTitle("");
					break;
				case Preparing:
					// Preparing shows the service's now-playing text at once and resets the
					// position to 0:00 before any position broadcast arrives.
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					if ((activity.progressController != null)
							&& (activity.currentTimeView != null)) {
						activity.progressController.stopBlinking();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					activity.setCurrentTime("0:00");
					break;
				}
				// The rows are redrawn after every recognised state.
				BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
				if (ba != null)
					ba.notifyDataSetChanged();
			} else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent
						.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track message. A non-empty text that
				// arrives while the service is stopped becomes an empty title if the screen
				// currently shows something other than no-track, which matches the Stopped branch
				// above.
				if ((title == null) || (title.length() == 0))
					title = activity.getString(R.string.no_track);
				else if ((activity.audioService != null)
						&& (activity.audioService.getState() == PlaybackState.Stopped)
						&& (activity.statusText != null)
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					title = "";
				}
				activity.setTrackTitle(title);
			} else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra, which defaults to 0, is passed to formatMillis. The
				// time text is updated even when the seek bar is absent.
				if (activity.seekBar != null) {
					int progress = intent.getIntExtra(
							"com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime(DurationFormat
							.formatMillis(progress));
				} else {
					int progress = intent.getIntExtra(
							"com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
					activity.setCurrentTime(DurationFormat
							.formatMillis(progress));
				}
			} else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
				// A track change needs no update here.
			} else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {
				String errMsg = intent
						.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
				// A missing error message leaves the title unchanged.
				if (errMsg != null)
					activity.setTrackTitle(errMsg);
			}
		}
	}
}

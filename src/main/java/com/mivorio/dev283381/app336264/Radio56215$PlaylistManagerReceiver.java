/*
 * Handles the answers from Radio56215_PlaylistManager for the list screen. A loaded or expanded
 * playlist replaces the activity's playlist, has its repeat mode forced off and its shuffle mode
 * carried over, is pushed to the audio service, and rebuilds the list. A not-loaded answer starts
 * an expansion from the resource arrays, and expansion results or errors end the refresh spinner.
 * The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver to track playlist manager state and update the playlist
 */
public class Radio56215$PlaylistManagerReceiver extends BroadcastReceiver {
    // The owning activity
	final Radio56215 activity;
	
	public Radio56215$PlaylistManagerReceiver(Radio56215 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();

    	if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		Radio56215 activity = this.activity;
			// foundMatch is worked out before activity.playlist is replaced, so it compares the
			// service's playlist with the old one. It is also true when the service holds no
			// playlist at all.
			boolean foundMatch = false;
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)) {
					foundMatch = true;
				}
			}
			// getPlaylistMode still reads the old activity playlist here, so the loaded list keeps
			// the shuffle setting the user had, while repeat always restarts at OFF.
			RepeatMode newRepeatMode = RepeatMode.OFF;
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();
			
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

			// A LOADED broadcast without a playlist extra changes nothing.
			if (playlist != null) {
				// Save the loaded playlist
				activity.playlist = playlist;
				playlist.setRepeatMode(newRepeatMode);
				playlist.setPlaylistMode(newPlaylistMode);
				// Update the playlist
				activity.applyPlaylistToService(activity.playlist);
				activity.setupList(activity.getListView());
				activity.savePlaylist();
				// foundMatch can only be true when audioService was non-null above, so this
				// dereference follows from that check.
				if (foundMatch) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				
				// Update controls
				activity.refreshPlaybackUi();
				// After a reload while paused, refreshPlaybackUi does not start blinking, so the
				// ticker is switched to blinking here.
				if (activity.audioService != null && activity.isPlayingPlaylist()) {
					if (activity.audioService.getState() == PlaybackState.Paused) {
						activity.stopTimeTicker();
					}
				}
			}
    	} else if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		Radio56215 activity = this.activity;
			// With no usable saved file, the list is built from the resource arrays. That request
			// answers later with PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
    	} else if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		Radio56215 activity = this.activity;
			boolean foundMatch = false;
			if (activity.audioService != null) {
				if (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)) {
					foundMatch = true;
				}
			}
			// This follows the LOADED branch, but saving is left to the manager through
			// SAVE_AFTER_EXPANDING, and the playback controls are not refreshed.
			PlaylistMode newPlaylistMode = activity.getPlaylistMode();
			
			Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

			if (playlist != null) {
				// Save the loaded playlist
				activity.playlist = playlist;
				playlist.setRepeatMode(RepeatMode.OFF);
				playlist.setPlaylistMode(newPlaylistMode);
				// Update the playlist
				activity.applyPlaylistToService(activity.playlist);
				activity.setupList(activity.getListView());
				if (foundMatch) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when the broadcast carried no playlist, so a failed
			// expansion cannot leave it spinning.
			activity.hideRefreshProgress();
    	} else if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    		// Nothing to do
    	} else if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String statusMessage = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (statusMessage != null) {
				// valueOf throws for a status name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING ends the spinner, and other errors are ignored here.
				PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
    	}
	}
}

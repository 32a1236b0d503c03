/*
 * Applies the results of the playlist manager service to the radio screen. A loaded or expanded
 * playlist replaces the screen's playlist, takes the screen's repeat and playlist modes, is
 * reconciled with the service's playlist and is shown in the list. If the service had no playlist,
 * or one matching the old screen playlist, it is given the new one as well. A failed load starts
 * an expansion, and both a successful expansion and an expansion error hide the refresh progress.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56216$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56216 activity;
	
	public Radio56216$PlaylistManagerReceiver(Radio56216 activity) {
		this.activity = activity;
	}

	/**
	 * Maps the STATUS extra to a PlaylistStatus by enum name, returning null for a missing or
	 * unknown name.
	 */
	private static PlaylistStatus parseStatus(String statusName) {
		if (statusName == null)
			return null;
		try {
			return PlaylistStatus.valueOf(statusName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// This is computed before activity.playlist is replaced, because matches must be
			// tested against the old playlist. A service with no playlist also counts as playing.
			boolean playing = (activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			// The modes are read before the swap, since getPlaybackMode reads activity.playlist,
			// which is overwritten below.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaybackMode();
			Playlist loaded = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (loaded != null) {
				activity.playlist = loaded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				// Only a loaded playlist is saved back here. For an expanded one, expandPlaylist
				// already asks the manager to save after expanding.
				activity.savePlaylist();
				if (playing) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateNowPlaying();
				// After a load, the time starts blinking again if the service is paused on this
				// playlist.
				if ((activity.audioService != null)
						&& activity.isPlayingPlaylist()) {
					PlaybackState state = activity.audioService.getState();
					if (state == PlaybackState.Paused) {
						if (activity.progressController != null) {
							activity.progressController.startBlinking();
						}
					}
				}
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// When the saved playlist could not be loaded, it is rebuilt from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean playing = (activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getPlaybackMode();
			Playlist expanded = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (expanded != null) {
				activity.playlist = expanded;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateList(activity.getListView());
				if (playing) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The progress is hidden even when the PLAYLIST extra is missing.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			PlaylistStatus status;
			String statusName = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			status = parseStatus(statusName);
			// Only ERROR_EXPANDING hides the progress. Other statuses and unknown names are
			// ignored.
			if (status != null) {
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

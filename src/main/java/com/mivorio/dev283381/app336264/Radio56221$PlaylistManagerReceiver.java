/*
 * Applies playlist manager results to the radio list screen. A loaded or expanded playlist
 * replaces the screen's playlist, gets repeat off and the screen's play order, is merged with the
 * service's position by syncPlaylist and shown in the list. A missing saved playlist triggers an
 * expansion, and an expansion error clears the refresh spinner. Loading also saves the playlist
 * and refreshes the playback controls, while expansion always hides the spinner.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56221$PlaylistManagerReceiver extends BroadcastReceiver {

	public Radio56221$PlaylistManagerReceiver(Radio56221 activity) {
		super();
		this.activity = activity;
	}

	final Radio56221 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean syncService;
			if ("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Decided before the playlist is replaced: the service is resynced only if it has no
			// playlist or one matching the screen's old playlist.
			if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
				syncService = true;
			} else {
				syncService = false;
			}
			RepeatMode mode = RepeatMode.OFF;
			// Read while activity.playlist is still the old one, so the old order carries over to
			// the new playlist.
			PlaylistMode order = this.activity.getPlaybackOrder();
			Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(mode);
				this.activity.playlist.setPlaylistMode(order);
				Radio56221.syncPlaylist(this.activity, this.activity.playlist);
				this.activity.restoreScrollPosition(this.activity.getListView());
				this.activity.savePlaylist();
				if (syncService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refreshPlaylist();
				}
				this.activity.refreshPlaybackUi();
				// A paused service gets the blinking time view back, which refreshPlaybackUi does
				// not set.
				if (this.activity.audioService != null && this.activity.isPlaylistPlaying()) {
					if (this.activity.audioService.getState() == PlaybackState.Paused) {
						Radio56221.stopProgressTicker(this.activity);
					}
				}
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved playlist could be loaded, so it is built again from the resource arrays
			// through the manager.
			this.activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist))) {
				syncService = true;
			} else {
				syncService = false;
			}
			RepeatMode mode = RepeatMode.OFF;
			PlaylistMode order = this.activity.getPlaybackOrder();
			Playlist playlist = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				this.activity.playlist = playlist;
				this.activity.playlist.setRepeatMode(mode);
				this.activity.playlist.setPlaylistMode(order);
				Radio56221.syncPlaylist(this.activity, this.activity.playlist);
				this.activity.restoreScrollPosition(this.activity.getListView());
				if (syncService) {
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refreshPlaylist();
				}
			}
			// Hidden even when the broadcast carries no playlist, so the spinner cannot stay on.
			this.activity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusName = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				PlaylistStatus status;
				try {
					status = PlaylistStatus.valueOf(statusName);
				} catch (IllegalArgumentException ex) {
					// An unknown status name is ignored; only ERROR_EXPANDING changes the screen.
					return;
				}
				switch (status) {
					case ERROR_EXPANDING: {
						this.activity.hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

}

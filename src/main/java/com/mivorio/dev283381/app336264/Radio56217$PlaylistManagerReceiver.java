/*
 * Applies the playlist manager's results to the radio screen. A loaded or expanded playlist
 * replaces the screen's playlist with repeat forced off and the current shuffle mode kept; it is
 * then synced with the audio service and the list is refreshed. A failed load starts an expansion
 * instead. Expansion results and expansion errors also end the refresh spinner that expandPlaylist
 * started.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56217$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56217 activity;

	public Radio56217$PlaylistManagerReceiver(Radio56217 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist is replaced, since it compares the service's playlist
			// with the old one. The service takes the new playlist only when it has none or was on
			// this screen's.
			boolean syncPlaylistAndService = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			// Repeat is always reset to off here, whatever the stored repeat preference holds.
			RepeatMode playbackMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaybackMode();

			Playlist playlist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(playbackMode);
				activity.playlist.setPlaylistMode(mode);
				activity.syncPlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				// A freshly loaded playlist is written back through the manager.
				activity.savePlaylist();
				if (syncPlaylistAndService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updateNowPlaying();
				// A paused track on this playlist starts the time blinking again, as the Paused
				// broadcast would.
				if (activity.audioService != null && activity.isPlayingHere() && activity.audioService.getState() == PlaybackState.Paused) {
					if (null != activity.controlsAutoHider) {
						activity.controlsAutoHider.startBlinking();
					}
				}
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No saved copy was usable, so the playlist is built again from its sources; the
			// answer comes back as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean syncPlaylistAndService = (activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist().matches(activity.playlist));
			RepeatMode playbackMode = RepeatMode.OFF;
			PlaylistMode mode = activity.getPlaybackMode();

			Playlist playlist = (Playlist) intent
					.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(playbackMode);
				activity.playlist.setPlaylistMode(mode);
				activity.syncPlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				if (syncPlaylistAndService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// The spinner is hidden even when the broadcast carries no playlist.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent
					.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (status != null) {
				// STATUS must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING is acted on.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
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

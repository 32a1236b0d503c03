/*
 * Applies the playlist manager's results to Radio56204. A loaded or expanded playlist replaces the
 * screen's playlist, gets repeat OFF and the current shuffle mode, is synced with the audio
 * service and shown in the list. A failed load starts an expansion, and expansion results and
 * expansion errors stop the refresh spinner.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56204$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56204 radio;
	
	public Radio56204$PlaylistManagerReceiver(Radio56204 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String status;
		String action = intent.getAction();
		if ("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist field is replaced: true when the service has no
			// playlist or holds one matching the old screen playlist, and only then is the new
			// playlist pushed to the service again below.
			boolean recreateService = radio.audioService != null &&
					(radio.audioService.getPlaylist() == null
							||
							radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			// Read while the old playlist is still in place, so the shuffle mode in use carries
			// over to the loaded one.
			PlaylistMode mode = radio.getPlaylistMode();
			String playlistKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
			Playlist newPlaylist = intent.getParcelableExtra(playlistKey);
			// A missing playlist extra leaves everything as it was.
			if (newPlaylist != null) {
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);
				radio.syncPlaylistWithService(radio.playlist);
				radio.refreshList(radio.getListView());
				// The expanded branch below sends no SAVE; expandPlaylist's request already set
				// SAVE_AFTER_EXPANDING to true.
				radio.savePlaylist();
				if (recreateService) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
				radio.updatePlaybackUi();
				if (radio.audioService != null &&
						radio.isPlaylistActive()) {
					if (radio.audioService.getState() == PlaybackState.Paused) {
						if (radio.indicatorController != null) {
							radio.indicatorController.startBlinking();
						}
					}
				}
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing could be loaded, so the playlist is expanded again from the track resource
			// arrays, which also shows the refresh spinner.
			radio.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean recreateService = radio.audioService != null &&
										(radio.audioService.getPlaylist() == null
												||
												radio.audioService.getPlaylist().matches(radio.playlist));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode mode = radio.getPlaylistMode();
			String playlistKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
			Playlist newPlaylist = intent.getParcelableExtra(playlistKey);
			if (newPlaylist != null) {
				radio.playlist = newPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(mode);
				radio.syncPlaylistWithService(radio.playlist);
				radio.refreshList(radio.getListView());
				if (recreateService) {
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
			}
			// Runs whether or not the expanded playlist arrived, so the spinner stops either way.
			radio.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
			status = intent.getStringExtra(statusKey);
			if (status != null) {
				// The status extra must name a PlaylistStatus constant or valueOf throws; only
				// ERROR_EXPANDING has a visible effect.
				PlaylistStatus mode =
					PlaylistStatus.valueOf(status);
				switch (mode) {
				case ERROR_EXPANDING:
					radio.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}

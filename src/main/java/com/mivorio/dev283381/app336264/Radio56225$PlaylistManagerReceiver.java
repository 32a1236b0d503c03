/*
 * Applies the playlist manager's broadcasts to the activity. A loaded or expanded playlist
 * replaces the activity's playlist, takes the default repeat mode and the current shuffle mode,
 * and is handed to the audio service before the list is rebuilt. A loaded playlist is also saved
 * again and the playback views refreshed. A failed load starts an expansion, and an expansion, or
 * an error while expanding, hides the refresh spinner.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56225$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56225 activity;

	public Radio56225$PlaylistManagerReceiver(Radio56225 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean syncAudio = false;

		String action = intent.getAction();

		if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// This is decided before the playlist is replaced. The service also receives the new
			// list only if it had none or held one that matched the old list.
			if ((activity.audioService != null) &&
			    ((activity.audioService.getPlaylist() == null) ||
				 (activity.audioService.getPlaylist().matches(activity.playlist)))) {
				syncAudio = true;
			}

			RepeatMode repeatMode = Radio56225.defaultRepeatMode();
			// This is read before the assignment below, so the old playlist's shuffle mode carries
			// over to the new one.
			PlaylistMode playlistMode = activity.currentPlaylistMode();
			Playlist newPlaylist = 
				(Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio56225.syncServicePlaylist(activity, activity.playlist);
				Radio56225.refreshList(activity, activity.getListView());
				// The loaded list is written back with the modes that were just set on it.
				activity.savePlaylist();

				if (syncAudio) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				Radio56225.usesSeekBar();
				Radio56225.isRadio();
				activity.refreshPlaybackUi();
				// A service that is paused on this playlist gets its elapsed time blinking again
				// after the refresh.
				if ((activity.audioService != null) &&
					activity.isPlayingPlaylist() &&
					(activity.audioService.getState() == PlaybackState.Paused)) {
					Radio56225.startTimeBlink(activity);
				}
				Radio56225.usesAudioCache();
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// When no saved copy could be loaded, the playlist is rebuilt from the bundled track
			// resources instead.
			activity.expandPlaylist();

		} else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			if ((activity.audioService != null) &&
			    ((activity.audioService.getPlaylist() == null) ||
				 (activity.audioService.getPlaylist().matches(activity.playlist)))) {
				syncAudio = true;
			}

			RepeatMode repeatMode = Radio56225.defaultRepeatMode();
			PlaylistMode playlistMode = activity.currentPlaylistMode();
			Playlist newPlaylist = 
				(Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				Radio56225.syncServicePlaylist(activity, activity.playlist);
				Radio56225.refreshList(activity, activity.getListView());

				if (syncAudio) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}

				Radio56225.usesAudioCache();
			}
			// The spinner is hidden whether or not the broadcast carried a playlist.
			activity.hideRefreshProgress();

		} else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws on a status name the enum lacks, so the STATUS extra has to carry
				// an exact constant name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

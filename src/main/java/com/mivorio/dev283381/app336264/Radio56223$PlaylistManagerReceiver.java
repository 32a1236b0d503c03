/*
 * Handles the playlist manager's replies for the Radio56223 screen: a loaded or expanded playlist
 * replaces the screen's playlist, is handed to the audio service and is shown in the list. A
 * failed load falls back to expanding from resources, which ends in another expanded or error
 * broadcast, and the refresh spinner is hidden when expanding ends either way. Both playlist
 * branches read the service's playlist against the screen's old playlist before replacing it,
 * which decides whether the service is given the new one.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56223$PlaylistManagerReceiver extends BroadcastReceiver {

	final Radio56223 activity;

	public Radio56223$PlaylistManagerReceiver(Radio56223 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before the playlist field is replaced so it compares against the list the
			// service was playing; a service with no playlist at all also counts, so it is given
			// the new one.
			boolean isPlaying = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

			// A loaded playlist always starts with repeat off, while its playlist mode is read
			// from the screen's previous playlist or the service before the field is overwritten.
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (pl != null) {
				activity.playlist = pl;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				// Must run before setupList so the current index picked from the service's track
				// is already set when the list is drawn.
				activity.syncPlaylistWithService(activity.playlist);

				activity.setupList(activity.getListView());
				// Saving right after loading writes the applied repeat and playlist modes back to
				// the playlist file.
				activity.savePlaylist();

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				activity.updatePlayback();

				// A paused service shows no time blinking after the list is rebuilt, so blinking
				// is restarted here.
				if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
					activity.startTimeBlinking();
				}
			}
		} else if ("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was saved, so the playlist is rebuilt from resources; the answer
			// comes back as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same handover as a load; no save is requested because the expand request already
			// asked the manager to save after expanding.
			boolean isPlaying = (activity.audioService != null) && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = activity.getPlaylistMode();

			Playlist pl = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			if (pl != null) {
				activity.playlist = pl;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);

				activity.syncPlaylistWithService(activity.playlist);

				activity.setupList(activity.getListView());

				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}

			// Runs even when the broadcast carries no playlist, so the spinner never stays after
			// expanding finishes.
			activity.hideRefreshProgress();
		} else if ("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.ERROR".equals(action)) {
			String strStatus = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (strStatus != null) {
				// Enum valueOf throws on an unknown status name; only ERROR_EXPANDING changes
				// anything, by ending the refresh spinner.
				PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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

/*
 * Applies the results of background playlist requests to the radio screen. A loaded or expanded
 * playlist replaces the screen's playlist, gets repeat off and the screen's current playlist mode,
 * is handed to the audio service and is shown in the list. A loaded playlist is also saved back
 * and may restart the paused blink. A not-loaded reply starts an expansion, and both an expansion
 * reply and an expansion error remove the refresh spinner that expandPlaylist showed.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56219$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio56219 activity;
	
	public Radio56219$PlaylistManagerReceiver(Radio56219 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		boolean isPlaying = false;
		
		if ("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

			// This is evaluated before the playlist is replaced. The service counts as following
			// this screen if it has no playlist, or if it holds one matching the old playlist.
			if (activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				 activity.audioService.getPlaylist().matches(activity.playlist))) {
				isPlaying = true;
			}
			
			final RepeatMode repeatMode = RepeatMode.OFF;
			// The mode is read from the old playlist before the replacement, so the current
			// shuffle setting carries over, while repeat is always reset to OFF.
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			
			final Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			
			if (newPlaylist != null) {
				// syncServicePlaylist must run after this assignment, because it compares the
				// service playlist with activity.playlist, which is now the new one.
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				activity.savePlaylist();
				
				// isPlaying was only set while audioService was non-null, so the service can be
				// used here without a check.
				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				
				activity.updatePlaybackUi();
				
				if (activity.audioService != null &&
					activity.isPlaylistActive() &&
					activity.audioService.getState() == PlaybackState.Paused) {
					// Show the paused state.
					activity.startTimeBlink();
				}
			}
		}  else if ("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The playlist has not been loaded. Expand it.
			activity.expandPlaylist();
		} else if ("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

			if (activity.audioService != null &&
				(activity.audioService.getPlaylist() == null ||
				 activity.audioService.getPlaylist().matches(activity.playlist))) {
				isPlaying = true;
			}
			
			final RepeatMode repeatMode = RepeatMode.OFF;
			final PlaylistMode playlistMode = activity.getPlaylistMode();
			
			final Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
			
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshListAdapter(activity.getListView());
				
				if (isPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
			}
			// Runs even when the reply carried no playlist, so the spinner does not stay up after
			// any expansion reply.
			activity.hideRefreshProgress();
		}  else if ("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Playlist saved. Nothing to do.
		} else if ("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.ERROR".equals(action)) {
			// There was an error somewhere.
			final String status = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws for a status that is not a constant name. Only ERROR_EXPANDING
				// changes the screen; every other status is ignored.
				final PlaylistStatus ps = PlaylistStatus.valueOf(status);
				switch (ps) {
				case ERROR_EXPANDING:
					// Hide the progress indicator of the failed expansion.
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}

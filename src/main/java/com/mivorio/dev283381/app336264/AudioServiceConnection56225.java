/*
 * Connects Radio56225 to the audio service in the same steps as the 56208 connection, with two
 * differences. A service paused on this playlist starts the static time blink, and the service is
 * given currentPlaylistMode as its playback order.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio56225's connection for the audio service: works like AltAudioServiceConnection, and lines
 * the service's playlist up with the activity's playlist.
 */
final class AudioServiceConnection56225 implements ServiceConnection {
	final Radio56225 activity;

	AudioServiceConnection56225(Radio56225 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The binder must be a ServiceBinder, or the cast throws.
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;
		// Refreshed right after the service is set, so the controls reflect it before the blink
		// check.
		activity.refreshPlaybackUi();
		// The time blinks only when the service is paused on this activity's playlist.
		if ((activity.audioService != null) && activity.isPlayingPlaylist() &&
			(activity.audioService.getState() == PlaybackState.Paused)) {
			Radio56225.startTimeBlink(activity);
		}
		// Take over the service's playlist, or hand ours to the service if it has none.
		if ((activity.playlist != null) && (activity.audioService != null)) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A non-empty service playlist that does not match is left alone, and so is the
			// activity's.
			if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
				// A non-empty service playlist is adopted only when it holds the same items.
				if (activity.playlist.matches(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.refreshPlaylist();
					activity.audioService.setPlaybackOrder(activity.currentPlaylistMode());
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				// setPlaylist comes first so that refreshPlaylist and the playback order apply to
				// the activity's list.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlaybackOrder(activity.currentPlaylistMode());
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// audioService is not cleared here, only the bound flag.
		activity.serviceBound = false;
	}
}

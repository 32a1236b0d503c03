/*
 * On binding to the playback service, this stores the service, marks it bound and refreshes now
 * playing. It may resume paused playback, then reconciles playlists. If the service holds a
 * non-empty playlist matching the activity's, the activity adopts the service's instance and the
 * adapter is pointed at it. If the service's playlist is null or empty, the activity's playlist is
 * pushed into the service instead. A non-matching playlist is left alone.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56216PlaybackConnection implements ServiceConnection {
	final Radio56216 radio;

	Radio56216PlaybackConnection(Radio56216 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceBound = true;
		radio.updateNowPlaying();

		// Resumes only when this activity's playlist is the one playing and the service reports
		// Paused.
		if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
			radio.resumeIfPaused();
		}

		if (radio.playlist != null && radio.audioService != null) {
			final Playlist current = radio.audioService.getPlaylist();
			if (current != null && current.size() != 0) {
				if (radio.playlist.matches(current)) {
					radio.playlist = current;
					radio.audioService.refreshPlaylist();
					radio.audioService.setPlaybackOrder(radio.getPlaybackMode());
					radio.getPlaybackMode();
					final PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(current);
					}
				}
			} else {
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlaybackOrder(radio.getPlaybackMode());
			}
			radio.getPlaybackMode();
		}
	}

	@Override
	public final void onServiceDisconnected(final ComponentName className) {
		radio.serviceBound = false;
	}
}

/*
 * On connect, this stores the playback service, marks it bound, refreshes now playing and resumes
 * a paused session started here. It then reconciles playlists. A matching non-empty service
 * playlist replaces the activity's own, and the adapter is updated to it. A null or empty service
 * playlist is replaced by the activity's playlist. A non-matching playlist is left untouched.
 * Disconnect only clears serviceBound.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio56217PlaybackConnection implements ServiceConnection {
	final Radio56217 radio;

	Radio56217PlaybackConnection(Radio56217 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder binder) {
		radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
		radio.serviceBound = true;
		radio.updateNowPlaying();

		// Resumes only if isPlayingHere holds and the service state is exactly Paused.
		if (radio.audioService != null && radio.isPlayingHere() && radio.audioService.getState() == PlaybackState.Paused) {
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

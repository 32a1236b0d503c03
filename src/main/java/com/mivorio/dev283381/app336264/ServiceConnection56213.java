/*
 * When the audio service binds, stores it, marks it bound and refreshes the playback display. It
 * resumes playback if this playlist was playing but the service is paused, then syncs the playlist
 * between activity and service. Disconnecting only clears the bound flag.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ServiceConnection56213 implements ServiceConnection
{
	ServiceConnection56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder)
	{
		radio.audioService = (AudioService)((ServiceBinder)binder).getService();
		radio.serviceBound = true;
		radio.refreshPlaybackState();
		if(radio.audioService != null && radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused)
			radio.resume();
		if(radio.playlist != null && radio.audioService != null)
		{
			Playlist playlist = radio.audioService.getPlaylist();
			// An empty service takes the activity's playlist. A matching one replaces the
			// activity's playlist, so both refer to the same object. A different non-empty
			// playlist is left untouched.
			if(playlist == null || playlist.size() == 0)
			{
				radio.audioService.setPlaylist(radio.playlist);
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
			} else
			if(radio.playlist.matches(playlist))
			{
				radio.playlist = playlist;
				radio.audioService.refreshPlaylist();
				radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
				radio.getPlaylistMode();
				PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}
			radio.getPlaylistMode();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		radio.serviceBound = false;
	}

	final Radio56213 radio;
}

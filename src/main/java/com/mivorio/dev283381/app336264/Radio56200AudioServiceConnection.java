package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service and brings the player and playlist in line with it.
 */
final class Radio56200AudioServiceConnection implements ServiceConnection {
	final Radio56200 radio;
	Radio56200AudioServiceConnection(Radio56200 r) {
		radio = r;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// The binder is assumed to be a ServiceBinder whose service is an AudioService.
		radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        
        radio.updateNowPlaying();
        
        // A service held as paused gets the paused display (blinking time) once the service connects,
        // only when this screen is the one playing.
        if ((radio.audioService != null) && (radio.isPlayingPlaylist())) {
        	PlaybackState state = radio.audioService.getState(); 
        	if (state == PlaybackState.Paused) {
        		radio.blinkCurrentTime();
        	}
        }
        
        // Compare this and the current playlist
        if ((radio.playlist != null) && (radio.audioService != null)) {
	        Playlist serviceList = radio.audioService.getPlaylist();
	        // A service with no list or an empty list is given ours; a non-empty one is only
	        // adopted when it duplicates ours.
	        if ((serviceList != null) && (serviceList.size() != 0)) {
	        	if (radio.playlist.matches(serviceList)) {
		        	// They're duplicates, replace this one with the one from the service
		        	radio.playlist = serviceList;
		        	radio.audioService.refreshPlaylist();
		            radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
		            radio.getPlaylistMode();
		        	
		            // Refresh now
		        	PlaylistAdapter list = (PlaylistAdapter) radio.getListAdapter();
		        	// The adapter may not exist yet; the playlist still changes.
		        	if (list != null) {
		                list.setPlaylist(serviceList);
		            }
	        	}
	        } else {
	        	radio.audioService.setPlaylist(radio.playlist);
	        	radio.audioService.refreshPlaylist();
	            radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
	        }
	        radio.getPlaylistMode();
        }
    }
    
	@Override
	public void onServiceDisconnected(ComponentName className) {
		// audioService stays set after a disconnect; only the bound flag is cleared.
		radio.serviceBound = false;
    }
}

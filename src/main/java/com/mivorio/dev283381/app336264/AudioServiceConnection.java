package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Proxy to tie the activity to the audio service
 *  
 */
final class AudioServiceConnection implements ServiceConnection 
{
	/**
	 * The service reference and serviceBound are set before the UI refresh, so the refresh already
	 * sees the bound service.
	 */
	final Radio56206 activity;
	
	/**
	 * Constructor
	 * @param activity Reference to the radio activity
	 */
	AudioServiceConnection(Radio56206 activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Called when connected to the audio service
	 * @param name Service name
	 * @param binder Binder instance for connecting to service
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) 
	{
		// Set the service instance from the binder and the serviceBound flag
		ServiceBinder sb = (ServiceBinder) binder;
		activity.audioService = (AudioService) sb.getService();
		activity.serviceBound = true;
		
		// Refresh the UI
		activity.refreshPlaybackUi();

		// If we're bound to the audio service and we're playing content from our playlist
		if (activity.audioService != null && activity.isPlayingCurrentPlaylist())
		{
			// If we're paused
			if (activity.audioService.getState() == PlaybackState.Paused) 
			{
				// Stop the time updates, as the receivers do on Paused
				activity.stopTimeUpdates();
			}
		}
		
		// If we have a playlist and an audio service
		if (activity.playlist != null && activity.audioService != null)
		{
			// Get the service's playlist
			Playlist audioPlaylist = activity.audioService.getPlaylist();
			
			// If the service's playlist is empty
			if (audioPlaylist == null || audioPlaylist.size() == 0) 
			{
				// Copy our current playlist to the service and prepare all the items
				activity.audioService.setPlaylist(activity.playlist);
				// An empty service playlist gets ours; the service's own list is prepared and the
				// playback order set from ours.
				activity.audioService.refreshPlaylist();
				activity.audioService.setPlaybackOrder(activity.getPlaylistMode());
			}
			else
			{
				// If the service holds our playlist (same id) as another instance
				if (activity.playlist.matches(audioPlaylist)) 
				{
					// Replace our playlist with the Service's playlist
					activity.playlist = audioPlaylist;
					
					// Prepare the Service's playlist
					activity.audioService.refreshPlaylist();
					activity.audioService.setPlaybackOrder(activity.getPlaylistMode());
					activity.getPlaylistMode();
					
					// If we have a reference to the list adapter
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null)
					{
						// Replace the item source in the list adapter
						adapter.setPlaylist(audioPlaylist);
					}
				}
			}
			
			activity.getPlaylistMode();
		}
	}
	
	/**
	 * Called when disconnected from the audio service
	 * @param name Service name
	 */
	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Clear the serviceBound flag
		activity.serviceBound = false;
	}
}

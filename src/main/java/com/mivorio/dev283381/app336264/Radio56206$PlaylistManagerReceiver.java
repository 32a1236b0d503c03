/*
 * Applies playlist manager results to the Radio56206 screen. A loaded or expanded playlist
 * replaces the screen's playlist and gets repeat off and the screen's current playlist mode. It is
 * then synced to the audio service and rebound to the list. A failed load triggers an expansion,
 * and expansion results or expansion errors stop the refresh spinner.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56206$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The screen whose playlist and views are updated; it is set once at construction.
     */
    final Radio56206 activity;

    public Radio56206$PlaylistManagerReceiver(Radio56206 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Which action was broadcast?
        String action = intent.getAction();
        
        // Loaded?
        if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

	        // Sync audio service's playlist
        	boolean syncService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
	        
	        // syncService is computed before the playlist is replaced, so it compares the
	        // service's list with the old one. It is true when the service has no list or its list
	        // matches the old playlist.
	        RepeatMode repeat = RepeatMode.OFF;
	        PlaylistMode mode = activity.getPlaylistMode();
	        Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
	        // A broadcast without a playlist extra changes nothing.
	        if (playlist != null) {
	            
		        activity.playlist = playlist;
		        activity.playlist.setRepeatMode(repeat);
		        activity.playlist.setPlaylistMode(mode);

		        activity.syncServicePlaylist(activity, activity.playlist);
		        
	            activity.bindListAdapter(activity.getListView());

                activity.savePlaylist();

	            // Sync audio service's playlist
	            if (syncService) {
		        	// When the service was following the old list, setPlaylist and refreshPlaylist
		        	// run again, so it switches to the new list even if syncServicePlaylist
		        	// returned early because the lists did not match.
		        	activity.audioService.setPlaylist(activity.playlist);
		        	activity.audioService.refreshPlaylist();
	            }
                
	            // Refresh UI
		        activity.refreshPlaybackUi();
                
                // Stop the progress timer if playback is paused
                if (activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                	// A paused service on this playlist gets the blinking ticker, since
                	// refreshPlaybackUi does not change the ticker.
                	activity.stopTimeUpdates();
                }
	        }
        
        } else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        	// Expand the playlist
            activity.expandPlaylist();
            
        } else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

	        // Sync audio service's playlist
        	boolean syncService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist)));
        	
	        // Same handling as a load, except that nothing is saved here; the expansion request
	        // already asked the manager to save afterwards.
	        RepeatMode repeat = RepeatMode.OFF;
	        PlaylistMode mode = activity.getPlaylistMode();
	        Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
	        if (playlist != null) {
	            
		        activity.playlist = playlist;
		        activity.playlist.setRepeatMode(repeat);
		        activity.playlist.setPlaylistMode(mode);

		        activity.syncServicePlaylist(activity, activity.playlist);

	            activity.bindListAdapter(activity.getListView());
	            
	            // Sync audio service's playlist
	            if (syncService) {
		        	activity.audioService.setPlaylist(activity.playlist);
		        	activity.audioService.refreshPlaylist();
	            }
	        }
            
            // The spinner is hidden even when no playlist arrived.
            activity.hideRefreshProgress();
            
        } else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        	// Nothing to do
            
        } else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.ERROR".equals(action)) {

        	String sStatus = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
            if (sStatus != null) {
            	// Only an ERROR_EXPANDING status hides the spinner. The status must be a
            	// PlaylistStatus name, or valueOf throws.
            	PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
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

package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Broadcast receiver for messages from the playlist manager
public class Radio56213$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio56213 activity;

    public Radio56213$PlaylistManagerReceiver(Radio56213 parent) {
        activity = parent;
    }

    /**
     * Loaded and expanded playlists replace the activity's playlist, with repeat forced to OFF and
     * the current playlist mode reapplied.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Playlist receivedPlaylist = null;
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            boolean oldPlaylistPlaying = false;
            // Worked out before the playlist is replaced: the service counts as following this
            // module if it has no playlist or one matching the old one.
            if ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                            || (activity.audioService.getPlaylist().matches(activity.playlist)))) {
                oldPlaylistPlaying = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;

            // Restore the playlist mode
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Get the loaded playlist
            receivedPlaylist =
                    (Playlist)intent
                    .getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (receivedPlaylist != null) {
                activity.playlist = receivedPlaylist;

                // Set the repeat and playlist modes on this playlist
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Match the playlist with the audio service's and hand it to the service
                activity.syncServicePlaylist(activity.playlist);
                
                // Display the playlist
                activity.populateList(activity.getListView());

                // Save the newly loaded playlist
                activity.savePlaylist();

                // Give the service the new playlist if the old one was playing
                if (oldPlaylistPlaying) {
                    // syncServicePlaylist already did this when the service had a playlist; this
                    // also covers a service whose playlist was null.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                activity.refreshPlaybackState();
                if (activity.audioService != null) {
                    if (activity.isPlaylistPlaying()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            if (activity.seekUpdater != null) {
                                activity.seekUpdater.startBlinking();
                            }
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // Expand the playlist because no saved one was loaded
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {

        }
        else if ("com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean oldPlaylistPlaying = false;
            if ((activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                            || (activity.audioService.getPlaylist().matches(activity.playlist)))) {
                oldPlaylistPlaying = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;

            // Restore the playlist mode
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Get the expanded playlist
            receivedPlaylist =
                    (Playlist)intent
                    .getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (receivedPlaylist != null) {
                activity.playlist = receivedPlaylist;

                // Set the repeat and playlist modes on this playlist
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Match the playlist with the audio service's and hand it to the service
                activity.syncServicePlaylist(activity.playlist);

                activity.populateList(activity.getListView());

                // Give the service the new playlist if the old one was playing
                if (oldPlaylistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // The spinner is hidden even if no playlist came with the broadcast.
            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // Determine what to do based on the playlist state
            String stateText = intent.getStringExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
            if (stateText != null) {
                // valueOf throws on an unknown status name; only ERROR_EXPANDING is handled.
                PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                switch (status) {
                    case ERROR_EXPANDING: {
                        activity.hideRefreshProgress();
                        break;
                    }
                }
            }
        }
    }
}

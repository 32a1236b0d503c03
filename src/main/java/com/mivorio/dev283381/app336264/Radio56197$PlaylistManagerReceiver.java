/*
 * Applies results from the playlist manager service to the owning Radio56197 activity. A loaded or
 * expanded playlist carried in the intent replaces the activity's playlist, keeps the current
 * playlist mode with repeat set to OFF, goes to the audio service and refreshes the list. A load
 * broadcast also saves the playlist and refreshes the now-playing display. A failed load starts an
 * expansion, and both a finished expansion and an ERROR_EXPANDING error hide the action-bar
 * refresh progress. Whether the service should also receive the new playlist is decided before
 * activity.playlist is overwritten, because the check compares against the old one.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56197$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio56197 activity;

    public Radio56197$PlaylistManagerReceiver(Radio56197 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            // Update the playlist
            boolean playlistPlaying = false;
            // Worked out before the playlist is replaced: true when a service is bound and it
            // either has no playlist or holds one matching the activity's current one. With no
            // service it stays false, which keeps the later audioService calls from running on
            // null.
            if (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist))) {
                playlistPlaying = true;
            }

            // Preserve repeat/shuffle mode
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Get the new playlist
            Playlist newPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            // A broadcast without a playlist extra changes nothing, and the list keeps showing the
            // previous playlist.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;

                // Re-apply repeat/shuffle mode
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Replace the service's playlist with the new one
                activity.replaceServicePlaylist(activity.playlist);

                // Refresh the list
                activity.refreshList(activity.getListView());

                // Save the playlist in case we were restored from the saved one
                activity.savePlaylist();

                // Even when replaceServicePlaylist returned early, a service that was playing the
                // old playlist, or had none, is given the new one here.
                if (playlistPlaying) {
                    // Replace playlist used by player and notify listener
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }

                // Refresh description text, in case it changed
                activity.updateNowPlaying();

                // After updateNowPlaying, a paused player of this playlist calls stopTimeProgress
                // so the time text blinks as it does in the Paused case of the audio receiver.
                if (activity.audioService != null
                        && activity.isPlayingThisPlaylist()
                        && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.stopTimeProgress();
                }
            }
        } else if ("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // No saved playlist was loaded, so it is built by expansion instead. expandPlaylist
            // also shows the refresh spinner, which PLAYLIST_EXPANDED or an ERROR_EXPANDING error
            // hides later.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // Update the playlist
            boolean playlistPlaying = false;
            if (activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().matches(activity.playlist))) {
                playlistPlaying = true;
            }

            // Preserve repeat/shuffle mode
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = activity.getPlaylistMode();

            // Get the new playlist
            Playlist newPlaylist = (Playlist) intent.getParcelableExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            // Unlike a load, an expansion is not saved here and does not refresh the now-playing
            // text; the EXPAND intent already asks the manager to save after expanding.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;

                // Re-apply repeat/shuffle mode
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);

                // Replace the service's playlist with the new one
                activity.replaceServicePlaylist(activity.playlist);

                // Refresh the list
                activity.refreshList(activity.getListView());

                if (playlistPlaying) {
                    // Replace playlist used by player
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }

            // Stop showing the progress indicator
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            // nothing to do
        } else if ("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status arrives as an enum name. A missing or unknown name is ignored, and only
            // ERROR_EXPANDING has any effect.
            String statusName = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status;
                try {
                    status = PlaylistStatus.valueOf(statusName);
                } catch (IllegalArgumentException e) {
                    status = null;
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the progress indicator
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}

/*
 * Applies replies from the playlist manager service to the list screen passed to the constructor.
 * A loaded or expanded playlist replaces the screen's playlist and takes on the screen's repeat
 * and shuffle modes. It is then handed to the audio service and redrawn; a loaded one is also
 * saved again. A not-loaded reply starts an expansion from resources, and either an expansion or
 * an ERROR_EXPANDING status ends the refresh spinner that expandPlaylist started.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio56208$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio56208 activity;

    public Radio56208$PlaylistManagerReceiver(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the playlist field is replaced. The service is switched to the new
            // list only if it had no playlist or was playing the screen's old list.
            boolean updateService = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
                updateService = true;
            }
            // The modes are read before the field changes, because getPlaylistMode takes its value
            // from the current playlist. The repeat mode is always OFF.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // Called after the field is replaced, so inside syncServicePlaylist the activity's
                // playlist and the argument are the same object.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                // Only a loaded list is saved here; an expansion was already requested with
                // SAVE_AFTER_EXPANDING.
                activity.savePlaylist();
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                activity.updatePlaybackUi();
                // updatePlaybackUi only sets the buttons and time, so a service that is paused on
                // this list gets its blinking time label back here.
                if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlaybackState.Paused) {
                    activity.pauseProgressTicker();
                }
            }
        } else if ("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored copy could be used, so the playlist is rebuilt from the resource arrays;
            // expandPlaylist shows the spinner and the later PLAYLIST_EXPANDED hides it.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = false;
            if (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist))) {
                updateService = true;
            }
            RepeatMode repeatMode = activity.getRepeatMode();
            PlaylistMode playlistMode = activity.getPlaylistMode();
            Playlist newPlaylist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                if (updateService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Hidden even when the broadcast carried no playlist, so the spinner cannot stay on
            // after an expansion reply.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing or unknown status name is ignored; of the known statuses only
            // ERROR_EXPANDING has an effect.
            String statusName = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus playlistStatus;
                try {
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (playlistStatus) {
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

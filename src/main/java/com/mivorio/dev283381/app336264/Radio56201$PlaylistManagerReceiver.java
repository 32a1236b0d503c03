/*
 * Applies the playlist manager service's broadcasts to the Radio56201 screen. A loaded or expanded
 * playlist arrives as a parcel extra and replaces the screen's playlist, with repeat reset to OFF
 * and the order carried over from the old one. syncPlaylist then hands it to the audio service so
 * the service keeps its current track, and the list is refilled. A loaded playlist is also saved
 * and refreshes the now-playing display. A not-loaded result starts an expansion, whose answer
 * returns here as the expanded broadcast. Expansion results and expansion errors hide the refresh
 * progress shown when the expansion was asked for.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

    public class Radio56201$PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * The screen whose playlist, list and service reference this receiver reads and replaces.
         */
        final Radio56201 activity;

        public Radio56201$PlaylistManagerReceiver(Radio56201 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the screen's playlist is replaced, so it compares the service
                // with the old playlist. It is true when bound and the service has no playlist or
                // one matching the screen's. It is false whenever audioService is null, which
                // keeps the hand-over below from touching a missing service.
                boolean isSamePlaylist = activity.audioService != null 
                        && (activity.audioService.getPlaylist() == null
                            ||  activity.audioService.getPlaylist().matches(activity.playlist)
                            );
                RepeatMode repeatMode = RepeatMode.OFF;
                // Read before the assignment below, so the new playlist keeps the order of the one
                // it replaces, else the service's, else SEQUENTIAL.
                PlaylistMode playbackOrder = activity.currentPlaybackOrder();
                Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
                // A broadcast without a playlist extra leaves the old playlist and the screen
                // untouched.
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    // Repeat is always reset to OFF, and the order comes from
                    // currentPlaybackOrder.
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playbackOrder);
                    // The sync runs before the list refresh and the save, so the current index it
                    // may set is what the list and the saved file show.
                    syncPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());
                    activity.savePlaylist();
                    // A service that was on the old playlist is given the new one here, even when
                    // syncPlaylist returned early because the service's playlist did not match the
                    // new one.
                    if (isSamePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                    activity.updateNowPlaying();
                    // When the service is found paused on the new playlist, blinking is started to
                    // give the same look as the Paused broadcast.
                    if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.controlsHider != null) {
                            activity.controlsHider.startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the screen builds one from its resource arrays
                // through an expansion. The result comes back as PLAYLIST_EXPANDED.
                activity.expandPlaylist();
            }
            else if ("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a loaded playlist, without the save or the now-playing update.
                // The expand request itself asks the manager to save after expanding.
                boolean isSamePlaylist = activity.audioService != null 
                        && (activity.audioService.getPlaylist() == null
                                ||  activity.audioService.getPlaylist().matches(activity.playlist)
                            );
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playbackOrder = activity.currentPlaybackOrder();
                Playlist newPlaylist = (Playlist) intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playbackOrder);
                    syncPlaylist(activity.playlist);
                    activity.refreshList(activity.getListView());
                    if (isSamePlaylist) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                }
                
                // Runs even when the extra is missing, so the progress shown by expandPlaylist is
                // hidden once any expansion result arrives.
                activity.hideRefreshProgress();
            }
            else if ("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An unknown status name ends handling quietly; only ERROR_EXPANDING changes the
                // screen, by hiding the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus;
                    try {
                        playlistStatus = Enum.valueOf(PlaylistStatus.class, status);
                    }
                    catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            activity.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    
        /** Hands the playlist to the audio service, keeping the service's current track selected. */
        private void syncPlaylist(Playlist playlist) {
            // Nothing is handed over while unbound or for a null playlist.
            if (activity.audioService != null && playlist != null) {
                Playlist audioPlaylist = activity.audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.prepareComparison();
                    
                    // Callers pass activity.playlist, so both checks look at the same object. An
                    // identical playlist already agrees with the service, and only the playback
                    // state is copied.
                    if (!audioPlaylist.isIdentical(activity.playlist)) {
                        // A playlist that does not match the service's is not given to the
                        // service, which keeps playing its own.
                        if (!audioPlaylist.matches(playlist)) {
                            return;
                        }
                        int audioIndex = audioPlaylist.getCurrentIndex();
                        AudioItem item = null;
                        int desiredPlaylistIndex = -1;
                        
                        // The service's index is trusted only when the item at that index in its
                        // playlist is the item it is playing. Otherwise the playing item is looked
                        // up in the new playlist, first as an item and then by URI. For example,
                        // with the service at index -1 but playing an item at position 4 of the
                        // new list, index 4 is chosen.
                        boolean currentMismatched = 
                                audioIndex == -1
                                ||  !AudioItem.isSameItem(audioPlaylist.getItem(audioIndex), activity.audioService.getCurrentItem());
                        if (currentMismatched) {
                            item = activity.audioService.getCurrentItem();
                            if (item != null) {
                                desiredPlaylistIndex = playlist.indexOf(item);
                                if (desiredPlaylistIndex == -1) {
                                    desiredPlaylistIndex = playlist.indexOfUri(item.getUri());
                                }
                            }
                        }
                        else {
                            // The index is reused as it is, so index 2 in the service's playlist
                            // makes entry 2 current in the new one.
                            desiredPlaylistIndex = audioIndex;
                        }
                        // A failed lookup (-1) or an index past the new playlist's end leaves its
                        // current index unchanged.
                        if (playlist.isValidIndex(desiredPlaylistIndex)) {
                            playlist.setCurrentIndex(desiredPlaylistIndex);
                        }
                    }
                    
                    // Copying the service's state lets the rows draw the playing or paused track.
                    playlist.setPlaybackState(activity.audioService.getState());
                }
                
                // Also reached when the service had no playlist, so the service is given this one.
                activity.audioService.setPlaylist(playlist);
                activity.audioService.refreshPlaylist();
            }
        }
    }

/*
 * Applies the results of the playlist manager service to a Radio56199 screen. A loaded or expanded
 * playlist from the intent replaces the screen's playlist. It gets repeat mode OFF and the
 * playlist mode the screen had before, and is then reconciled with the audio service. Unless the
 * service holds a playlist that is neither identical to the new one nor matches it, the new
 * playlist is handed to the service, with the current index carried over from the track the
 * service is on. The list is then rebuilt; a load also saves the playlist and refreshes the
 * now-playing display. A playlist that was not loaded triggers an expansion, and expansion results
 * and expansion errors hide the refresh spinner.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Radio56199$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Screen whose playlist, list and service references these handlers read and replace.
     */
    final Radio56199 radio;
    
    public Radio56199$PlaylistManagerReceiver(Radio56199 radio) {
        super();
        this.radio = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before radio.playlist is replaced: true when the service has no playlist,
            // or its playlist matches the old screen playlist.
            boolean playing = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null
                    || radio.audioService.getPlaylist().matches(radio.playlist));
            // Repeat mode is reset to OFF for every delivered playlist, while getPlaylistMode
            // still reads the old playlist or the service, so shuffle survives the swap.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            // A missing extra leaves the screen and the service untouched.
            Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                if (radio.audioService != null && newPlaylist != null) {
                    Playlist ap = radio.audioService.getPlaylist();
                    boolean sync = true;
                    if (ap != null) {
                        Playlist.prepareComparison();
                        // An identical playlist needs no index work; the service's playback state
                        // is still copied onto the new object below.
                        boolean done = ap.isIdentical(radio.playlist);
                        if (!done) {
                            // When the service's playlist matches but is not identical, the new
                            // playlist's current index is taken from what the service is doing.
                            if (ap.matches(newPlaylist)) {
                                // Starts from the service playlist's current index, which is kept
                                // when that slot holds the service's current item; otherwise the
                                // current item is searched for in the new playlist, first as an
                                // item and then by URI. For example, if the object lookup gives -1
                                // but the URI sits at slot 4, the index becomes 4.
                                int index = ap.getCurrentIndex();
                                // Only compare the two tracks if active playlist has a selected track
                                if (index == -1
                                        || !AudioItem.isSameItem(ap.getItem(index), radio.audioService.getCurrentItem())) {
                                    AudioItem item = radio.audioService.getCurrentItem();
                                    if (item != null) {
                                        index = newPlaylist.indexOf(item);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(item.getUri());
                                        }
                                    }
                                    else {
                                        // With no current item the index stays at -1, and the
                                        // check below decides whether it is applied.
                                        index = -1;
                                    }
                                }
                                // The index is applied only if isValidIndex accepts it for the new
                                // playlist, whose length may differ from the service's.
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                            }
                            else {
                                // The service is playing an unrelated playlist, so the new one is
                                // not pushed to it.
                                sync = false;
                            }
                        }
                        if (sync) {
                            // The new playlist takes on the service's current playback state
                            // before it is handed over.
                            newPlaylist.setPlaybackState(radio.audioService.getState());
                        }
                    }
                    if (sync) {
                        // Reached when the service had no playlist, or its playlist is identical
                        // to the new one or matches it.
                        radio.audioService.setPlaylist(newPlaylist);
                        radio.audioService.refreshPlaylist();
                    }
                }
                ListView listView = radio.getListView();
                radio.setupList(listView);
                // Only the LOADED branch saves here; an expansion request already asks the manager
                // to save after expanding.
                radio.savePlaylist();
                // If the service was on the old list, it is pointed at the new one even when the
                // sync block declined, for example when its playlist matched the old list but not
                // the new one.
                if (playing) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                radio.updateNowPlaying();
                // A service paused on this list restarts the ticker, as a Paused state broadcast
                // would.
                if (radio.audioService != null && radio.isPlayingPlaylist()) {
                    if (radio.audioService.getState() == PlaybackState.Paused) {
                        if (radio.progressController != null) {
                            radio.progressController.startBlinking();
                        }
                    }
                }
            }
        }
        else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
            // No stored playlist could be used, so a fresh one is built from resources through the
            // manager's expand action.
            radio.expandPlaylist();
        }
        else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same reconciliation as PLAYLIST_LOADED, except that the playlist is not saved and
            // the now-playing display is not refreshed here.
            boolean playing = radio.audioService != null
                    && (radio.audioService.getPlaylist() == null
                    || radio.audioService.getPlaylist().matches(radio.playlist));
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist newPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
            if (newPlaylist != null) {
                radio.playlist = newPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                if (radio.audioService != null && newPlaylist != null) {
                    Playlist ap = radio.audioService.getPlaylist();
                    boolean sync = true;
                    if (ap != null) {
                        Playlist.prepareComparison();
                        boolean done = ap.isIdentical(radio.playlist);
                        if (!done) {
                            if (ap.matches(newPlaylist)) {
                                int index = ap.getCurrentIndex();
                                // Only compare the two tracks if active playlist has a selected track
                                if (index == -1
                                        || !AudioItem.isSameItem(ap.getItem(index), radio.audioService.getCurrentItem())) {
                                    AudioItem item = radio.audioService.getCurrentItem();
                                    if (item != null) {
                                        index = newPlaylist.indexOf(item);
                                        if (index == -1) {
                                            index = newPlaylist.indexOfUri(item.getUri());
                                        }
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                                if (newPlaylist.isValidIndex(index)) {
                                    newPlaylist.setCurrentIndex(index);
                                }
                            }
                            else {
                                sync = false;
                            }
                        }
                        if (sync) {
                            newPlaylist.setPlaybackState(radio.audioService.getState());
                        }
                    }
                    if (sync) {
                        radio.audioService.setPlaylist(newPlaylist);
                        radio.audioService.refreshPlaylist();
                    }
                }
                ListView listView = radio.getListView();
                radio.setupList(listView);
                if (playing) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            // Runs even when the extra is missing, so the spinner is always cleared once an
            // expansion answers.
            radio.hideRefreshProgress();
        }
        else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        }
        else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                // ERROR_EXPANDING gets a reaction, which is to hide the spinner.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch(status) {
                    case ERROR_EXPANDING:
                        radio.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}

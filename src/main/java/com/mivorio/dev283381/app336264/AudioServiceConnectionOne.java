/*
 * Binds Radio56199 to its audio playback service. On connect it stores the service, marks it
 * bound, refreshes the now-playing display and reconciles the two playlists. On disconnect it only
 * clears serviceBound and leaves audioService as it is.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionOne
        implements ServiceConnection {

    AudioServiceConnectionOne(Radio56199 radio) {
        this.radio = radio;
    }

    /**
     * The binder must be a ServiceBinder, or the cast throws ClassCastException. audioService and
     * serviceBound are set before updateNowPlaying and the paused check, so both of those see the
     * live service.
     */
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        ServiceBinder serviceBinder = (ServiceBinder) ibinder;
        radio.audioService = (AudioService) serviceBinder.getService();
        radio.serviceBound = true;
        radio.updateNowPlaying();
        // A service left paused on this playlist gets the paused display (blinking time) on reconnect.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == com.mivorio.dev283381.app336264.PlaybackState.Paused)
            radio.progressController.startBlinking();
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty service gets the activity's playlist and playlist mode.
            if (playlist == null || playlist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
            } else if (radio.playlist.matches(playlist)) {
                // A non-empty service playlist that matches the activity's one replaces it, so
                // both sides then hold the same Playlist object and the list adapter is pointed at
                // it. A service playlist that does not match is left untouched.
                radio.playlist = playlist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
                radio.getPlaylistMode();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) radio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            radio.getPlaylistMode();
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.serviceBound = false;
    }

    final Radio56199 radio;
}

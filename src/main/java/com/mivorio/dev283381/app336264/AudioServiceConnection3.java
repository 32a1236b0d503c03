/*
 * Connects a Radio56221 activity to the audio playback service. On connect it stores the service,
 * sets serviceBound and refreshes the playback UI. If the service is paused on this activity's
 * playlist, it stops the progress ticker. It then adopts a matching service playlist or pushes its
 * own playlist to a service that has none. Disconnect only clears the bound flag.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
    final Radio56221 radio;

    AudioServiceConnection3(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder. Another binder type fails with a ClassCastException
        // before any state changes.
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.serviceBound = true;
        // refreshPlaybackUi runs after audioService and serviceBound are set, so it sees the
        // connected service.
        radio.refreshPlaybackUi();
        if (radio.audioService != null) {
            // A paused service gets the paused display (blinking time) only when it is playing
            // this activity's playlist.
            if (radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused) {
                Radio56221.stopProgressTicker(radio);
            }
        }
        // Take over the service's playlist, or hand ours to the service if it has none
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // A null or empty service playlist counts as no playlist, so the activity's list and
            // its playback order are given to the service.
            if (playlist != null && playlist.size() != 0) {
                // A different non-empty service playlist is left alone. Only a matching one
                // replaces the activity's instance and is handed to the list adapter.
                if (radio.playlist.matches(playlist)) {
                    radio.playlist = playlist;
                    radio.audioService.refreshPlaylist();
                    radio.audioService.setPlaybackOrder(radio.getPlaybackOrder());
                    radio.getPlaybackOrder();
                    PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            } else {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setPlaybackOrder(radio.getPlaybackOrder());
            }
            radio.getPlaybackOrder();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last reference; only serviceBound changes.
        radio.serviceBound = false;
    }
}

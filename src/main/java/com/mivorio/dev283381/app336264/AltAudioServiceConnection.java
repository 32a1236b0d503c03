/*
 * Connects a Radio56223 activity to the audio playback service. On connect it stores the service
 * on the activity, sets serviceBound, refreshes the playback controls, and starts the time blink
 * when the service is paused on this activity's playlist. It then reconciles the activity's
 * playlist with the service's playlist. Disconnect only clears the bound flag.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioServiceConnection implements ServiceConnection {
    final Radio56223 radio;

    AltAudioServiceConnection(Radio56223 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder. Any other binder type throws a ClassCastException
        // before serviceBound is set.
        radio.audioService = (AudioService)((ServiceBinder)service).getService();
        radio.serviceBound = true;
        // updatePlayback runs after audioService and serviceBound are assigned, so it sees the
        // live service.
        radio.updatePlayback();
        if (radio.audioService != null) {
            // The time blinks only when the service is paused on this activity's playlist.
            if (radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused) {
                radio.startTimeBlinking();
            }
        }
        // Take over the service's playlist, or hand ours to the service if it has none
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // A service playlist that is null or has no items counts as absent, so the activity's
            // own list is handed to the service.
            if (playlist != null && playlist.size() != 0) {
                // A non-matching, non-empty service playlist leaves everything unchanged. A
                // matching one is adopted, so the activity, the service and the adapter share one
                // Playlist instance.
                if (radio.playlist.matches(playlist)) {
                    radio.playlist = playlist;
                    radio.audioService.refreshPlaylist();
                    radio.audioService.setPlaybackOrder(radio.getPlaylistMode());
                    radio.getPlaylistMode();
                    PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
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
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is reset here; the audioService field keeps its last value.
        radio.serviceBound = false;
    }
}

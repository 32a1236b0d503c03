package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection that stores the bound audio service and brings its playlist and the
 * activity's playlist into line.
 */
final class AudioServiceConnectionTwo
        implements ServiceConnection {

    AudioServiceConnectionTwo(Radio56198 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        ServiceBinder serviceBinder = (ServiceBinder) ibinder;
        radio.audioService = (AudioService) serviceBinder.getService();
        radio.serviceBound = true;
        Radio56198.syncPlayerState();
        radio.refreshPlaybackUi();
        // Playback of this playlist left paused in the service is resumed on reconnect.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == com.mivorio.dev283381.app336264.PlaybackState.Paused)
            Radio56198.resumePlayback(radio);
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty service gets the activity's playlist and current index.
            if (playlist == null || playlist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setCurrentTrackIndex(Radio56198.getCurrentTrackIndex());
            } else if (radio.playlist.matchesContent(playlist)) {
                radio.playlist = playlist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setCurrentTrackIndex(Radio56198.getCurrentTrackIndex());
                Radio56198.getCurrentTrackIndex();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) radio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Radio56198.getCurrentTrackIndex();
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.serviceBound = false;
    }

    final Radio56198 radio;
}

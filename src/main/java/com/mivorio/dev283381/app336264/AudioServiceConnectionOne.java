package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Service connection that stores the bound audio service and brings its playlist and the
 * activity's playlist into line.
 */
final class AudioServiceConnectionOne
        implements ServiceConnection {

    AudioServiceConnectionOne(Radio56199 radio) {
        this.radio = radio;
    }

    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        ServiceBinder serviceBinder = (ServiceBinder) ibinder;
        radio.audioService = (AudioService) serviceBinder.getService();
        radio.serviceBound = true;
        Radio56199.syncPlayerState();
        radio.updateNowPlaying();
        // Playback of this playlist left paused in the service is resumed on reconnect.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == com.mivorio.dev283381.app336264.PlaybackState.Paused)
            Radio56199.resumePlayback(radio);
        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // An empty service gets the activity's playlist and current index.
            if (playlist == null || playlist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setCurrentTrackIndex(Radio56199.getCurrentTrackIndex());
            } else if (radio.playlist.matchesContent(playlist)) {
                radio.playlist = playlist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setCurrentTrackIndex(Radio56199.getCurrentTrackIndex());
                Radio56199.getCurrentTrackIndex();
                PlaylistAdapter playlistadapter = (PlaylistAdapter) radio.getListAdapter();
                if (playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            Radio56199.getCurrentTrackIndex();
        }
    }

    public final void onServiceDisconnected(ComponentName componentname) {
        radio.serviceBound = false;
    }

    final Radio56199 radio;
}

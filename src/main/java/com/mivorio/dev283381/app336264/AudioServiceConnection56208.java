/*
 * Connects Radio56208 to the audio service. On connect it stores the service, sets the bound flag
 * and refreshes the playback controls. It then reconciles the two playlists so that the activity
 * and the service work on one list where they can. Disconnecting clears only the bound flag.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service to Radio56208 and lines its playlist up with the activity's.
 */
final class AudioServiceConnection56208 implements ServiceConnection {
    /**
     * Every callback works through this activity's fields; the connection holds no state of its
     * own.
     */
    final Radio56208 activity;

    AudioServiceConnection56208(Radio56208 activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;

        // Runs after audioService and serviceBound are set, so the refresh sees the new service.
        activity.updatePlaybackUi();

        // A service paused on this playlist gets the paused controls, as the receivers give them.
        if (activity.audioService != null && activity.isPlaybackActive() && activity.audioService.getState() == PlaybackState.Paused) {
            activity.pauseProgressTicker();
        }

        // Playlists that differ are both left as they are: the service keeps its list and the
        // activity keeps its own.
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A service with no playlist or an empty one adopts the activity's playlist and repeat mode.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(activity.getRepeatMode());
            } else if (activity.playlist.matches(servicePlaylist)) {
                // The same playlist: the service's instance is kept, so the activity, its adapter
                // and the service share one object.
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(activity.getRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last value, so after a disconnect only serviceBound shows that
        // the service is gone.
        activity.serviceBound = false;
    }
}

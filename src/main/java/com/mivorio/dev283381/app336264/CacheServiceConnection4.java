/*
 * Connects a Radio56221 activity to the audio cache service, using hasTrackInfoFlag as the bound
 * flag. On connect it stores the service and queues this activity's cache file. On disconnect it
 * clears the flag and resets the activity's cache state.
 */
package com.mivorio.dev283381.app336264;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection4 implements ServiceConnection {
    final Radio56221 radio;

    CacheServiceConnection4(Radio56221 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        radio.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
        radio.hasTrackInfoFlag = true;
        // The file name is specific to this activity, separate from the one Radio56223 queues.
        radio.audioCacheService.queueCache("Radio56221_cache.dat");
        radio.getPlaybackOrder();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        radio.hasTrackInfoFlag = false;
        radio.resetCacheState();
        radio.getPlaybackOrder();
    }
}

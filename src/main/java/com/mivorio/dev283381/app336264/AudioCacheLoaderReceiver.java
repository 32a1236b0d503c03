/*
 * Applies the result of a cache-load job to the shared AudioCacheService state. A LOADED,
 * CANCELLED or ERROR broadcast counts only when its FILENAME extra equals service.loadingFileName.
 * Each accepted broadcast clears the loading flag and name so that another load can start. LOADED
 * also swaps in the map sent back by the job as the service cache.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String filename;

        if ("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.LOADED".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            // Results for a file the service is no longer loading are dropped. For example, with
            // loadingFileName "b.dat", a LOADED broadcast for "a.dat" is ignored.
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.currentFileName = filename;
                // The received map replaces the whole cache, so the listener set on the old map in
                // onCreate no longer applies, and a new one is attached below.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev283381.app336264.extra.AUDIO_CACHE");
                // Once the file is loaded it is no longer waiting, so a matching pending name is
                // cleared.
                if (filename.equals(service.pendingFileName)) {
                    service.pendingFileName = "";
                }
                service.cache.setListener(new LoaderCacheListener(this));
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFileName = "";
            }

        } else if ("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }

        } else if ("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.ERROR".equals(action)) {

            filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }

        }
    }
}

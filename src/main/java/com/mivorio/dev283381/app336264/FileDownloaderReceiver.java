/*
 * Turns FileDownloader progress and result broadcasts into cache status changes on
 * AudioCacheService. Each event is applied only for a non-empty FROM_URI that the service cache
 * already contains. DOWNLOADING and DOWNLOADED also re-broadcast AudioCache events with the target
 * path, while CANCELLED only updates the status. Entries move from QUEUED, set by startDownload,
 * to DOWNLOADING, and then to DOWNLOADED, CANCELLED or ERROR.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fromUri;

        if ("com.mivorio.dev283381.app336264.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

            fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                // Broadcasts for uris the current cache does not contain are ignored, for example
                // after a load has replaced the map.
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.TO_PATH");
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                    service.broadcastDownloading(fromUri, toPath);
                }
            }
        }

        if ("com.mivorio.dev283381.app336264.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.TO_PATH");
                    // The downloaded flag is set as well as the status; deleteCachedFile clears it
                    // again when it finds the file missing.
                    service.cache.setDownloaded(fromUri, true);
                    service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, toPath, autoplay);
                }
            }

        } else if ("com.mivorio.dev283381.app336264.FileDownloader.broadcast.CANCELLED".equals(action)) {

            fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    // Cancellation is not re-broadcast; only the status changes.
                    service.cache.setStatus(fromUri, CacheState.CANCELLED);
                }
            }

        } else if ("com.mivorio.dev283381.app336264.FileDownloader.broadcast.ERROR".equals(action)) {

            fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0) {
                if (service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheState.ERROR);
                    // When present, the ERROR_MESSAGE text goes out through broadcastErrorFile in
                    // the FILE extra; otherwise broadcastError sends FILE as "".
                    String path = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
                    if (path != null && path.length() > 0) {
                        service.broadcastErrorFile(path);
                    } else {
                        service.broadcastError();
                    }
                }
            }

        }
    }
}

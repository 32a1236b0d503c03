/*
 * Reconciles the cache service's per-track records with Radio56197's playlist on a background
 * thread, then refreshes the list on the UI thread if any record changed. doInBackground clears
 * downloaded marks, starts queued downloads and moves the play state onto the service's current
 * track. onPostExecute then notifies the adapter. The radio field must be assigned before execute,
 * since both steps read it.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTaskOne
        extends AsyncTask {

    CacheSyncTaskOne() {
    }

    protected final void onCancelled() {
    }

    /**
     * Returns FALSE at once when there is no playlist or no cache service. Each loop checks
     * isCancelled on every pass, so a cancel ends the scan early.
     */
    protected final Object doInBackground(Object obj[]) {
        boolean hasChanges = false;
        if (radio.playlist == null || radio.audioCacheService == null) {
            if (radio.playlist != null) ;
        } else {
            boolean saveSpace = CachePrefs.isKeepCacheEnabled();
            boolean canDownload = CachePrefs.isCacheQueueEnabled();
            if (radio.audioService != null) {
                Playlist current = radio.audioService.getPlaylist();
                // The service's current track counts only when the service is playing this same
                // playlist. Otherwise currentTrack is AudioItem.empty(), so no row is treated as
                // current.
                boolean inPlaylist = radio.playlist.matches(current);
                AudioItem currentTrack;
                if (inPlaylist)
                    currentTrack = radio.audioService.getCurrentItem();
                else
                    currentTrack = AudioItem.empty();
                int count = radio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String cacheFile = item.getUri();
                        boolean isCurrent = item.isSameItem(currentTrack);
                        if (radio.audioCacheService.contains(cacheFile)) {
                            CacheItem cache = radio.audioCacheService.getItem(cacheFile);
                            // A cached track loses its downloaded mark unless the keep-cache
                            // preference is on and isTrackInUse reports the file in use.
                            if (cache.isCached() && (!saveSpace || !radio.isTrackInUse(cacheFile))) {
                                radio.audioCacheService.setDownloaded(cacheFile, false);
                                hasChanges = true;
                            }
                            com.mivorio.dev283381.app336264.CacheState state = cache.getState();
                            // A queued item starts downloading only when the queue preference is
                            // on and the item is cacheable and not local. This does not set
                            // hasChanges, so on its own it causes no list refresh.
                            if (canDownload && state == com.mivorio.dev283381.app336264.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal())
                                    radio.audioCacheService.startDownload(item.getUri(), false, false);
                            } else if (state == com.mivorio.dev283381.app336264.CacheState.PLAYING || state == com.mivorio.dev283381.app336264.CacheState.STREAMING)
                                if (!inPlaylist || !isCurrent) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current track, for example after the service
                                    // moved to the next one, is reset to STOPPED.
                                    radio.audioCacheService.setStatus(cacheFile, com.mivorio.dev283381.app336264.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                        }
                        // The current track's state follows the service even when contains
                        // returned false. It becomes STREAMING or PLAYING while playing and PAUSED
                        // while paused, and stays as it is otherwise.
                        if (inPlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(cacheFile, com.mivorio.dev283381.app336264.CacheState.STREAMING);
                                    hasChanges = true;
                                } else {
                                    radio.audioCacheService.setStatus(cacheFile, com.mivorio.dev283381.app336264.CacheState.PLAYING);
                                    hasChanges = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(cacheFile, com.mivorio.dev283381.app336264.CacheState.PAUSED);
                                hasChanges = true;
                            }
                        }
                    }
                }

            } else {
                // Without an audio service only the downloaded-mark pass runs, and no play state
                // is touched.
                int count = radio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String cacheFile = item.getUri();
                        if (radio.audioCacheService.contains(cacheFile)) {
                            CacheItem cache = radio.audioCacheService.getItem(cacheFile);
                            if (cache.isCached() && (!saveSpace || !radio.isTrackInUse(cacheFile))) {
                                radio.audioCacheService.setDownloaded(cacheFile, false);
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(hasChanges);
    }

    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // Skips the redraw after a cancel or when the scan changed nothing.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
            if (listAdapter != null)
                listAdapter.notifyDataSetChanged();
        }
    }

    Radio56197 radio;
}

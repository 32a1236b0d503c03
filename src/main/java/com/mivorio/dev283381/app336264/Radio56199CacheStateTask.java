/*
 * Runs in the background over the radio's playlist to keep cache entries in step with playback. It
 * clears cached downloads that are not being kept, starts queued downloads when queueing is on,
 * and sets each entry's status to playing, streaming, paused or stopped from what the audio
 * service reports. When no audio service is bound, only the clean-up pass runs. The result is a
 * Boolean telling whether any entry changed, and onPostExecute uses it on the UI thread to refresh
 * the list adapter.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class Radio56199CacheStateTask extends AsyncTask {
    /**
     * No constructor sets this field, so it must be assigned before execute, because
     * doInBackground dereferences it at once.
     */
    Radio56199 radio;

    // This is where we update the cache state icons and allow caches which have finished playing to be deleted
    @Override
    protected Object doInBackground(Object... args) {
        boolean itemsChanged = false;

        // Sanity check
        if (radio.playlist == null || radio.audioCacheService == null) {
            // Without a playlist or cache service nothing can be checked, so the task reports no
            // change.
            return new Boolean(itemsChanged);
        }

        // Prefs
        boolean keepCached = CachePrefs.isKeepCacheEnabled();
        boolean queueCache = CachePrefs.isCacheQueueEnabled();

        // Do we have a service and is it playing something in our playlist
        if (radio.audioService != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            // isOurPlaylist decides whether the service's current item may mark anything here; for
            // another playlist an empty item is compared instead, so no entry matches.
            boolean isOurPlaylist = radio.playlist.matches(currentPlaylist);
            AudioItem currentItem = null;
            if (isOurPlaylist) {
                currentItem = radio.audioService.getCurrentItem();
            } else {
                currentItem = AudioItem.empty();
            }

            // Loop through the playlist and update icons
            int cnt = radio.playlist.size();
            // The loop also stops early on cancellation, so a cancelled run may report only the
            // changes made so far.
            for (int i = 0; i < cnt && !isCancelled(); i++) {
                // Get the item
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    // Check if it's playing
                    String filename = item.getUri();
                    boolean isItem = item.isSameItem(currentItem);

                    // Delete finished cache entries, unless the pref is set and the file is still in use
                    if (radio.audioCacheService.contains(filename)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(filename);
                        // A cached file is cleared unless keep-cache is on and the track is still
                        // in use; with keep-cache off, every cached entry is cleared.
                        if (cacheItem.isCached() && (!keepCached || !radio.isTrackInUse(filename))) {
                            radio.audioCacheService.setDownloaded(filename, false);
                            itemsChanged = true;
                        }

                        CacheState cacheState = cacheItem.getState();
                        if (queueCache && cacheState == CacheState.QUEUED) {
                            // Start queued items for download if not already started
                            if (item.isCacheable()) {
                                if (!item.getSource().isLocal()) {
                                    radio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                        } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                            // An entry still marked playing or streaming that is no longer the
                            // current item is reset to stopped.
                            if (!isOurPlaylist || !isItem) {
                                radio.audioCacheService.setStatus(filename, CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }
                    }

                    // The current item gets streaming or playing while the service plays, paused
                    // while it is paused, and no change otherwise. These branches set itemsChanged
                    // even when the status was already the same, so each run during playback
                    // refreshes the list.
                    if (isOurPlaylist && isItem) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(filename, CacheState.STREAMING);
                                itemsChanged = true;
                            } else {
                                radio.audioCacheService.setStatus(filename, CacheState.PLAYING);
                                itemsChanged = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(filename, CacheState.PAUSED);
                            itemsChanged = true;
                        }
                    }
                }
            }
        } else {
            // No service, clean up the cache just in case
            int cnt = radio.playlist.size();
            for (int i = 0; i < cnt && !isCancelled(); i++) {
                AudioItem item = radio.playlist.getItem(i);
                if (item != null) {
                    String filename = item.getUri();
                    if (radio.audioCacheService.contains(filename)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(filename);
                        if (cacheItem.isCached() && (!keepCached || !radio.isTrackInUse(filename))) {
                            radio.audioCacheService.setDownloaded(filename, false);
                            itemsChanged = true;
                        }
                    }
                }
            }
        }

        return new Boolean(itemsChanged);
    }

    @Override
    protected void onPostExecute(Object result) {
        Boolean itemsChanged = (Boolean) result;
        if (!this.isCancelled()) {
            if (itemsChanged.booleanValue()) {
                // Repopulate the view
                ListAdapter adapter = radio.getListAdapter();
                if (adapter != null) {
                    // The cast assumes the adapter is a BaseAdapter and throws ClassCastException
                    // otherwise.
                    BaseAdapter list = (BaseAdapter) adapter;
                    list.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCancelled() {
    }
}

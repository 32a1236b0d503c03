package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Synchronizes items between the playlist and the cache service.
final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
   /**
    * The radio field must be set before execute, since the task has no constructor to set it.
    */
   Radio56201 radio;
   
   @Override
   protected Object doInBackground(final Object...useless) {
      boolean changed = false;
      
      if (radio.playlist != null && radio.audioCacheService != null) {
         // The preferences are read once per run, so a change made mid-run takes effect on the
         // next run.
         final boolean singleTrackCache = CachePrefs.isKeepCacheEnabled();
         final boolean automaticCache = CachePrefs.isCacheQueueEnabled();
         
         if (radio.audioService != null) {
            // Player service bound - cache states follow what the service is playing
            final boolean playlistPlaying = radio.playlist.matches(radio.audioService.getPlaylist());
            // When this playlist is not the one playing, the empty item stands in, so no item
            // matches "same".
            final AudioItem serviceItem = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
            
            // First clean up items that shouldn't be in the cache anymore
            final int size = radio.playlist.size();
            
            // Cancellation is checked before each item, so a cancelled run stops early with a
            // partial result.
            for (int i = 0; i < size && !isCancelled(); i++) {
               final AudioItem item = radio.playlist.getItem(i);
               
               if (item != null) {
                  final String url = item.getUri();
                  final boolean same = item.isSameItem(serviceItem);
                  
                  if (radio.audioCacheService.contains(url)) {
                     final CacheItem cacheItem = radio.audioCacheService.getItem(url);
                     
                     // An outdated item is removed unless the single-track setting is on and the
                     // track is still in use. The state is then read from the same cacheItem
                     // obtained before any removal.
                     if (cacheItem.isCached()) {
                        // If the "Single track in cache?" setting is enabled, check whether the item is still in use
                        final boolean curFile = singleTrackCache && radio.isTrackInUse(url);

                        // If nothing is active, clean up the item
                        if (!curFile) {
                           radio.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }
                     }
                     
                     final CacheState state = cacheItem.getState();
                     
                     // Queued items are only re-queued when automatic caching is on, and only for
                     // cacheable, non-local items.
                     if (automaticCache && state == CacheState.QUEUED) {
                        // Only queue items that can be cached and are not local
                        if (item.isCacheable()) {
                           if (!item.getSource().isLocal()) {
                              radio.audioCacheService.startDownload(item.getUri(), false, false);
                           }
                        }
                     } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A stale playing or streaming state is reset to STOPPED for every item
                        // except the one the service is playing from this playlist.
                        if (!playlistPlaying || !same) {
                           radio.audioCacheService.setStatus(url, CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }
                  
                  // If the current item is playing or paused then set the cache state correctly
                  if (playlistPlaying && same) {
                     if (radio.audioService.isPlaying()) {
                        if (radio.audioService.isStreaming()) {
                           radio.audioCacheService.setStatus(url, CacheState.STREAMING);
                           changed = true;
                        } else {
                           radio.audioCacheService.setStatus(url, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if (radio.audioService.isPaused()) {
                        radio.audioCacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // No player service - only remove outdated items
            for (int i = 0, size = radio.playlist.size(); i < size && !isCancelled(); i++) {
               final AudioItem item = radio.playlist.getItem(i);
               
               // Remove outdated items
               if (item != null) {
                  final String url = item.getUri();
                  
                  if (radio.audioCacheService.contains(url)) {
                     final CacheItem cacheItem = radio.audioCacheService.getItem(url);
                     
                     if (cacheItem.isCached()) {
                        // If singleTrackCache is enabled and the item is still in use then it will be kept.
                        final boolean curFile = singleTrackCache && radio.isTrackInUse(url);
                        
                        if (!curFile) {
                           radio.audioCacheService.setDownloaded(url, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
      }
      
      // The result is whether any cache entry changed, which tells onPostExecute whether the list
      // needs redrawing.
      return Boolean.valueOf(changed);
   }
   
   @Override
   protected void onPostExecute(final Object rc) {
      final boolean changed = ((Boolean) rc).booleanValue();
      
      // A cancelled run never touches the adapter, even if it made changes.
      if (!isCancelled() && changed) {
         final BaseAdapter playlistAdapter = (BaseAdapter) radio.getListAdapter();
         
         if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
         }
      }
   }
   
   @Override
   protected void onCancelled() {
      // Not currently used
   }
}

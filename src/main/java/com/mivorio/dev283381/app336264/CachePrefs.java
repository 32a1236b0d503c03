/*
 * Static answers for the cache's settings: availability follows the external storage state, and
 * the keep and queue settings are always true.
 */
package com.mivorio.dev283381.app336264;

import android.os.Environment;

/**
 * The audio cache's preferences. The app has no settings screen, so the two cache settings keep
 * their fixed values; the cache itself is available while external storage, where its folder
 * lives, is mounted.
 */
final class CachePrefs {
    private CachePrefs() {
    }

    static boolean isCacheAvailable() {
        // Only MEDIA_MOUNTED counts; read-only, unmounted or removed storage gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** "Single track in cache?": a finished cache entry of the file in use is kept. */
    static boolean isKeepCacheEnabled() {
        return true;
    }

    /** Automatic caching: queued tracks are downloaded. */
    static boolean isCacheQueueEnabled() {
        return true;
    }
}

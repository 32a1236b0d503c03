/*
 * Thin wrappers: storage readiness is the cache's availability check, and permission to download
 * is just being online, with no check of network type.
 */
package com.mivorio.dev283381.app336264;

/**
 * Whether the cache's storage is ready and whether a queued download may start now.
 */
final class DownloadConditions {
    private DownloadConditions() {
    }

    static boolean isStorageReady() {
        return CachePrefs.isCacheAvailable();
    }

    static boolean canDownload() {
        return NetworkUtils.isOnline();
    }
}

package com.mivorio.dev283381.app336264;

/**
 * The audio cache's settings. The app has no settings screen, so they keep their fixed values.
 */
final class CacheSettings {
    private CacheSettings() {
    }

    /** Save space: only the cached file in use keeps its cached flag. */
    static boolean saveSpace() {
        return true;
    }

    /** Queued tracks may be downloaded. */
    static boolean canDownload() {
        return true;
    }
}

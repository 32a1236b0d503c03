/*
 * A mutable record the cache fills in for each track; a new entry starts with an empty path,
 * status NONE, progress 0 and not downloaded.
 */
package com.mivorio.dev283381.app336264;

/**
 * One entry of the audio cache: the cache file's path, the status, the download progress and
 * whether the file is downloaded.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    CacheState status = CacheState.NONE;
    int progress;
    boolean downloaded;

    /**
     * Returns the same object on every call rather than a new one.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return status;
    }

    public boolean isCached() {
        return downloaded;
    }
}

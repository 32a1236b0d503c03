/*
 * Contract for a per-URI cache index. Every method except makePath, getCacheDirectory and
 * setListener is keyed by a track URI: path, status, progress and the downloaded flag are read and
 * written per URI. makePath derives a path from a URI, and setListener registers the callback for
 * status changes.
 */
package com.mivorio.dev283381.app336264;

/**
 * The audio cache: for each track URI, where its cache file lives, its status and progress and
 * whether it is downloaded. AudioCacheMap holds the entries; AudioCacheService delegates to it.
 */
public interface PendingLoader {
    String makePath(String fromUri);

    String getFileName(String uri);

    String getPath(String uri);

    void setPath(String uri, String path);

    void setStatus(String uri, CacheState status);

    void setStatusWithProgress(String uri, int progress, CacheState status);

    void setProgress(String uri, int progress);

    boolean contains(String uri);

    CacheState getStatus(String uri);

    CacheItem getItem(String uri);

    void setDownloaded(String uri, boolean downloaded);

    boolean isCached(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);
}

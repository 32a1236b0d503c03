/*
 * Statuses of a cache entry, covering both its download stages and its playback stages.
 */
package com.mivorio.dev283381.app336264;

/**
 * Status of a cache entry; sent by name in the STATUS extra of AudioCache.broadcast.STATUS_CHANGE.
 */
public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY,
    PLAYING,
    STREAMING,
    STOPPED,
    PAUSED
}

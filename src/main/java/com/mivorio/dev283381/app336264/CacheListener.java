/*
 * Callback for cache-status changes, given the entry's URI and its new status.
 */
package com.mivorio.dev283381.app336264;

/**
 * Told by the cache map when an entry's status changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}

/*
 * Forwards each cache status change, with its URI and state, to the owning AudioCacheService,
 * which does the broadcasting.
 */
package com.mivorio.dev283381.app336264;

/**
 * Rebroadcasts the cache map's status changes as AudioCache.broadcast.STATUS_CHANGE.
 */
final class ServiceCacheListener implements CacheListener {
    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
    }
}

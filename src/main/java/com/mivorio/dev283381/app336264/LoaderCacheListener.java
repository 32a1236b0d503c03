/*
 * Forwards each status change of a cache entry, keyed by track URI, to broadcastStatusChange on
 * the service the receiver holds, reading receiver.service at each call.
 */
package com.mivorio.dev283381.app336264;

/**
 * The listener of a map that AudioCacheLoader loaded: rebroadcasts its status changes as
 * AudioCache.broadcast.STATUS_CHANGE through the receiver's service.
 */
final class LoaderCacheListener implements CacheListener {
    private final AudioCacheLoaderReceiver receiver;

    LoaderCacheListener(AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
    }
}

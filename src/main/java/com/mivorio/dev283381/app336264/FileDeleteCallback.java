/*
 * Carries the URI and path of one delete through to its outcome. On success the service's entry is
 * updated in order: downloaded flag, then status, then broadcast, so the entry has already changed
 * when the broadcast goes out.
 */
package com.mivorio.dev283381.app336264;

/**
 * Applies a finished delete to the cache: a deleted file leaves its entry not downloaded and
 * READY (as a file already gone does) and is broadcast as DELETED; a failed delete is broadcast
 * as ERROR.
 */
final class FileDeleteCallback {
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    FileDeleteCallback(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            service.setDownloaded(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            // On failure, the entry's status and downloaded flag stay as they were.
            service.broadcastErrorMessage(fromUri, "Could not delete " + path);
        }
    }
}

/*
 * Receives the TrackInfo that MetadataLoader delivers after loading.
 */
package com.mivorio.dev283381.app336264;

public interface MetadataListener {
    public void onMetadataLoaded(TrackInfo info);
}

/*
 * Callback interface that receives StreamMetadata objects.
 */
package com.mivorio.dev283381.app336264;

public interface MetadataListener2{
    void onMetadata(StreamMetadata metadata);
}

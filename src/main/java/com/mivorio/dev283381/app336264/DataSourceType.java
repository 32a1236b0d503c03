package com.mivorio.dev283381.app336264;

/**
 * Kind of source last given to the player; only PATH_OR_URL is set in MediaPlayerWrapper.
 */
public enum DataSourceType {
    /**
     * Indicates no data source is set.
     */
    NONE, FILE_DESCRIPTOR,
    /**
     * The data source is a file path or a URL.
     */
    PATH_OR_URL, CONTENT_URI
}

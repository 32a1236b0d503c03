/*
 * Classifies playlist entries so that other code asks behavioural questions (live stream, local,
 * expandable) instead of comparing constants. fromName parses the type strings that the screens
 * use.
 */
package com.mivorio.dev283381.app336264;

/**
 * The track type of an {@link AudioItem}, written in the screens' RadioNNNNN_track_types arrays as "stream",
 * "playlist", "asset" or "file":
 * STREAM a live stream URL; PLAYLIST a .pls or .m3u playlist file URL that expanding downloads and replaces by its
 * stream entries; ASSET a file in the app's assets (relative to the playlist folder); FILE an audio file by URL or
 * path.
 */
public enum AudioFormat {
    STREAM, PLAYLIST, ASSET, FILE;

    /** The type written as name (any case); an empty or unknown name is a FILE. */
    static AudioFormat fromName(String name) {
        if (name != null) {
            for (AudioFormat format : values()) {
                // Matching ignores case and surrounding spaces, so " Stream " gives STREAM, while
                // an unlisted name such as "mp3" falls through to FILE.
                if (format.name().equalsIgnoreCase(name.trim())) {
                    return format;
                }
            }
        }
        return FILE;
    }

    /** Live streams get stream status instead of tags, and are never downloaded or set as ringtones. */
    boolean isLiveStream() {
        return this == STREAM;
    }

    /** An asset is already on the device, so it is never queued for the cache. */
    boolean isLocal() {
        return this == ASSET;
    }

    /** A playlist file is expanded into its entries by the playlist manager. */
    boolean isExpandable() {
        return this == PLAYLIST;
    }
}

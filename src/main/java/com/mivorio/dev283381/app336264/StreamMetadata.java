/*
 * Immutable holder for the six numbers and the song title of a stream status. Every field is set
 * once in the package-private constructor and only read afterwards. EMPTY is one shared object, so
 * callers detect a failed lookup with == instead of comparing fields.
 */
package com.mivorio.dev283381.app336264;

/**
 * Status of a live stream's server (the seven values of a SHOUTcast status line), as shown in the
 * track-info dialog.
 */
public final class StreamMetadata {
    /**
     * Zero counts and an empty title make an empty() result read as offline with no song.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The parameters run current, status, peak, max, unique, bitrate, title. Swapping two of the
     * int arguments still compiles but mislabels the values.
     */
    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared result of a lookup that failed; callers compare against it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** 1 while the server is streaming, 0 otherwise. */
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }
}

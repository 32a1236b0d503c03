/*
 * Immutable tag set copied from a MediaInfoBuilder when it is built; the byte parameter is never
 * read. EMPTY is built from a fresh builder, so it holds the builder's starting values and is
 * shared by every empty() caller.
 */
package com.mivorio.dev283381.app336264;

/**
 * Tags of a file or asset, as shown in the track-info dialog. Built by MediaInfoBuilder; no field is
 * ever null.
 */
public final class TrackInfo {
    private static final TrackInfo EMPTY = new MediaInfoBuilder().build();

    private final String artist;
    private final String album;
    private final String year;

    TrackInfo(MediaInfoBuilder builder, byte unused) {
        this.artist = builder.artist;
        this.album = builder.album;
        this.year = builder.year;
    }

    /** The shared result of a lookup that found nothing. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}

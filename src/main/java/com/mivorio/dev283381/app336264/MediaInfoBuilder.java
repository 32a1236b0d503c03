/*
 * Collects track metadata strings through chained setters, each returning this builder, and turns
 * them into a TrackInfo on build. Every field starts as "" and each setter maps null to "", so a
 * field read at build time is never null.
 */
package com.mivorio.dev283381.app336264;

public final class MediaInfoBuilder {
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String duration = "";
    String genre = "";

    public final TrackInfo build() {
        // The builder itself is handed to the TrackInfo constructor, which reads the collected
        // fields from it.
        return new TrackInfo(this, (byte) 0);
    }

    public final MediaInfoBuilder setTitle(String title) {
        this.title = (title == null ? "" : title);
        return this;
    }

    public final MediaInfoBuilder setArtist(String artist) {
        this.artist = (artist == null ? "" : artist);
        return this;
    }
    public final MediaInfoBuilder setAlbum(String album) {
        this.album = (album == null ? "" : album);
        return this;
    }
    public final MediaInfoBuilder setYear(String year) {
        this.year = (year == null ? "" : year);
        return this;
    }
    public final MediaInfoBuilder setDuration(String duration) {
        this.duration = (duration == null ? "" : duration);
        return this;
    }
    public final MediaInfoBuilder setGenre(String genre) {
        this.genre = (genre == null ? "" : genre);
        return this;
    }
}

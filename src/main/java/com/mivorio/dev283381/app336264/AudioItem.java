/*
 * One playlist entry: an identity (uri, title, description, format) that never changes, plus tag
 * fields filled in later. Items are compared by format and URI, and they travel between screen and
 * service as Parcelables.
 */
package com.mivorio.dev283381.app336264;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist entry. Its URI is both what is played or downloaded and the cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Its URI is empty, and isSameItem never matches on an empty URI, so EMPTY matches only its
     * own reference, not another item with an empty URI.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, AudioFormat.FILE);

    private final String uri;
    private final String title;
    private final String description;
    private final AudioFormat format;
    /**
     * Tag fields are package-visible and mutable; they are set after construction and may stay
     * null.
     */
    String artist;
    String album;
    String year;
    String composer;

    AudioItem(String uri, String title, String description, AudioFormat format) {
        // A null URI becomes the empty string and a null format becomes FILE, so getUri and
        // getSource never return null.
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.format = format != null ? format : AudioFormat.FILE;
    }

    /** The item that stands in when no item is playing; it is the same item as no playlist entry. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Same item: both non-null with the same type and URI. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    boolean isSameItem(AudioItem other) {
        // For example, two FILE items with the same URI match even when their titles differ, while
        // a STREAM and a FILE with the same URI do not.
        return other != null && (other == this || (format == other.format && uri.equals(other.uri) && uri.length() > 0));
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getComposer() {
        return composer;
    }

    AudioFormat getSource() {
        return format;
    }

    boolean isAsset() {
        return format == AudioFormat.ASSET;
    }

    /** Only audio files at an http(s) URL can be downloaded into the cache. */
    boolean isCacheable() {
        // ASSET and STREAM items never qualify, and neither does a FILE given as a local path.
        return format == AudioFormat.FILE && hasHttpUri();
    }

    /** The share text ends with the URI when the item can be reached from elsewhere, i.e. it is an http(s) URL. */
    boolean shouldShareUri() {
        return hasHttpUri();
    }

    private boolean hasHttpUri() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    @Override
    public String toString() {
        // A null or empty title falls back to the URI, the same rule
        // AudioService.getNowPlayingText uses.
        return title != null && title.length() > 0 ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order must match createFromParcel; format is written by its name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(format.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(composer);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so uri, title, description and
            // format are read in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioFormat.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.composer = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

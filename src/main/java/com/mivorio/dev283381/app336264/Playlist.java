/*
 * Keeps an ordered list of AudioItems, a current index and the modes that decide how that index
 * moves. Only moveToNext and moveToPrevious compute a new index from the modes. setCurrentIndex
 * stores any value, so readers go through isValidIndex or getCurrentItem. The column getters build
 * fresh arrays on each call, in item order. writeToParcel writes the fields and then the items,
 * and createFromParcel reads them back in the same order.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of stations with its current track, modes and the player's state. Built by
 * {@link PlaylistBuilder}, stored by {@link PlaylistSerializer}, and shared by reference between a screen, its
 * adapter and the audio service. Its id is the prefix the screen gives the builder; it also names the asset folder.
 */
public class Playlist implements Parcelable {

    /**
     * One generator shared by every playlist's shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /**
     * Final, so the builder and the parcel reader fill this same list in place; getTracks hands
     * out copies of it.
     */
    final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    String id;
    String activityClassName;
    String title;
    String description;
    int image;
    int options;
    String type;
    boolean autoPlay;
    ExpandMode expandMode;
    /**
     * These three fields are never null, because the setters replace null with these defaults, and
     * writeToParcel relies on that when it calls name().
     */
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** -1 means no current track. */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * True when the screen's arrays hold at least one expandable entry (a playlist file), so the playlist is
     * expanded by the playlist manager rather than built straight from the arrays.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array, and an entry with an empty file name never counts. For
        // example, two entries whose only expandable one has file "" give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioFormat.fromName(types[i]).isExpandable() && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before the comparisons of a sync. Playlists keep no comparison state, so there is nothing to reset. */
    static void prepareComparison() {
    }

    String getId() {
        return id;
    }

    /** Asset paths are relative to this folder. */
    String getFolder() {
        return id;
    }

    String getActivityClassName() {
        return activityClassName;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    int getImage() {
        return image;
    }

    int getOptions() {
        return options;
    }

    String getType() {
        return type;
    }

    boolean getAutoPlay() {
        return autoPlay;
    }

    List<AudioItem> getTracks() {
        return new ArrayList<AudioItem>(items);
    }

    String[] getFiles() {
        String[] column = new String[items.size()];
        for (int i = 0; i < column.length; i++) {
            column[i] = items.get(i).getUri();
        }
        return column;
    }

    String[] getTitles() {
        String[] column = new String[items.size()];
        for (int i = 0; i < column.length; i++) {
            column[i] = items.get(i).getTitle();
        }
        return column;
    }

    String[] getDescriptions() {
        String[] column = new String[items.size()];
        for (int i = 0; i < column.length; i++) {
            column[i] = items.get(i).getDescription();
        }
        return column;
    }

    String[] getTrackTypes() {
        String[] column = new String[items.size()];
        for (int i = 0; i < column.length; i++) {
            column[i] = items.get(i).getSource().name().toLowerCase();
        }
        return column;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Throws IndexOutOfBoundsException outside 0..size-1; isValidIndex tells whether an index
        // is in range.
        return items.get(index);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Not range-checked: -1, or an index left stale after the items change, is stored as
        // given.
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        // Returns null both for -1 and for a stale index past the end.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    boolean isCurrentIndex(int index) {
        // -1 is never current, so no row is marked when there is no current track, even though
        // currentIndex then equals -1.
        return index != -1 && index == currentIndex;
    }

    /** The URI (cache key) of the item at index, or null for an invalid index. */
    String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).getUri() : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameItem rather than equals, and the first match wins.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item whose URI equals the argument, or -1 when none does.
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: another may be a different instance, it has the same id. */
    boolean matches(Playlist other) {
        // Two null ids also count as the same playlist.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The very same instance. */
    boolean isIdentical(Object other) {
        return this == other;
    }

    /** At the first track, ALL_TRACKS wraps to the last; otherwise the first track stays current. */
    void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 4 items: index 2 becomes 1, and index 0 or -1 becomes 3 under ALL_TRACKS
        // and 0 otherwise.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
    }

    /**
     * A track that ends (AUTOMATIC) under ONE_TRACK is played again. SHUFFLE picks another track at random.
     * After the last track ALL_TRACKS wraps to the first; otherwise there is no current track (-1).
     */
    void moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Only an automatic advance repeats the track; a manual next under ONE_TRACK still moves
        // on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // A one-item playlist skips shuffle and follows the sequential rules below.
        if (playlistMode == PlaylistMode.SHUFFLE && items.size() > 1) {
            if (isValidIndex(currentIndex)) {
                // Draws one of size-1 values and shifts past the current index, so the same track
                // is never picked twice in a row. Example: with 5 items and current 2, a draw of 2
                // gives 3 and a draw of 1 stays 1.
                int next = RANDOM.nextInt(items.size() - 1);
                currentIndex = next >= currentIndex ? next + 1 : next;
            } else {
                currentIndex = RANDOM.nextInt(items.size());
            }
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            // Example with 3 items at index 2: ALL_TRACKS gives 0, and any other mode leaves no
            // current track.
            currentIndex = -1;
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    void setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode != null ? mode : PlaylistMode.SEQUENTIAL;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode != null ? mode : RepeatMode.OFF;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state != null ? state : PlaybackState.Stopped;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly, so a change to one needs the
        // same change to the other.
        out.writeString(id);
        out.writeString(activityClassName);
        out.writeString(title);
        out.writeString(description);
        out.writeInt(image);
        out.writeInt(options);
        out.writeString(type);
        out.writeInt(autoPlay ? 1 : 0);
        // Nullable, so it is written as a null string, which the reader maps back to null.
        out.writeString(expandMode != null ? expandMode.name() : null);
        out.writeString(playlistMode.name());
        out.writeString(repeatMode.name());
        out.writeString(playbackState.name());
        out.writeInt(currentIndex);
        out.writeTypedList(items);
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            Playlist p = new Playlist();
            p.id = in.readString();
            p.activityClassName = in.readString();
            p.title = in.readString();
            p.description = in.readString();
            p.image = in.readInt();
            p.options = in.readInt();
            p.type = in.readString();
            p.autoPlay = in.readInt() != 0;
            String expand = in.readString();
            p.expandMode = expand != null ? ExpandMode.valueOf(expand) : null;
            // valueOf throws IllegalArgumentException for an unknown name, so renaming a constant
            // breaks reading any parcel written with the old name.
            p.playlistMode = PlaylistMode.valueOf(in.readString());
            p.repeatMode = RepeatMode.valueOf(in.readString());
            p.playbackState = PlaybackState.valueOf(in.readString());
            p.currentIndex = in.readInt();
            // Appends into the final items list, which a new Playlist leaves empty.
            in.readTypedList(p.items, AudioItem.CREATOR);
            return p;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}

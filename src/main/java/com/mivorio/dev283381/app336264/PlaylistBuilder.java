/*
 * Gathers fields and tracks into one Playlist that it owns from construction; each setter writes
 * straight into that instance and returns the builder for chaining. build() runs on the caller's
 * thread, replacing each expandable entry with the entries read from the file at its URI, and
 * returns that same instance, so setter calls after build() change the returned playlist too.
 * stage and cancelled are volatile, so other threads can poll isRunning and call cancel while
 * build() works.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Playlist}. Screens build the static list from their four parallel resource arrays (one entry per
 * track: file, title, description, track type) and an empty expand request; the playlist manager builds the
 * expanded list on its worker thread, where build() downloads every playlist-file entry (.pls or .m3u) over HTTP
 * and puts its stream entries in its place. cancel() may come from another thread while build() runs.
 */
class PlaylistBuilder {

    /**
     * PENDING until build() starts, RUNNING while it runs, and DONE once it returns or throws.
     */
    private enum Stage { PENDING, RUNNING, DONE }

    private final Playlist playlist = new Playlist();
    private final ArrayList<String[]> columns = new ArrayList<String[]>();
    private volatile Stage stage = Stage.PENDING;
    /**
     * Set by cancel() from any thread; build() checks it before each entry.
     */
    private volatile boolean cancelled;

    /** A screen's builder; the tracks come from its resources through addTracks(Context, ...). */
    PlaylistBuilder(Context context) {
    }

    PlaylistBuilder(String playlistId, String activityClassName) {
        playlist.id = playlistId;
        playlist.activityClassName = activityClassName;
    }

    /** The playlist id, which is also its asset folder. */
    PlaylistBuilder setName(String id) {
        playlist.id = id;
        return this;
    }

    /** The class name of the screen that owns the playlist. */
    PlaylistBuilder setOwner(String activityClassName) {
        playlist.activityClassName = activityClassName;
        return this;
    }

    PlaylistBuilder setTitle(String title) {
        playlist.title = title;
        return this;
    }

    PlaylistBuilder setDescription(String description) {
        playlist.description = description;
        return this;
    }

    PlaylistBuilder setImage(int image) {
        playlist.image = image;
        return this;
    }

    PlaylistBuilder setOptions(int options) {
        playlist.options = options;
        return this;
    }

    PlaylistBuilder setType(String type) {
        playlist.type = type;
        return this;
    }

    PlaylistBuilder setAutoPlay(boolean autoPlay) {
        playlist.autoPlay = autoPlay;
        return this;
    }

    PlaylistBuilder setExpandMode(ExpandMode mode) {
        playlist.expandMode = mode;
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        // Delegates to the playlist, so a null mode becomes SEQUENTIAL here too, and setRepeatMode
        // turns null into OFF.
        playlist.setPlaylistMode(mode);
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        playlist.setRepeatMode(mode);
        return this;
    }

    PlaylistBuilder setCurrentIndex(int index) {
        playlist.setCurrentIndex(index);
        return this;
    }

    /** Room for the expected number of tracks. */
    PlaylistBuilder setTrackCount(int count) {
        playlist.items.ensureCapacity(count);
        return this;
    }

    /** Tracks from the screen's four parallel string-array resources. */
    PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
    }

    /** One track per file; a shorter titles, descriptions or types array leaves the missing values empty. */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        // A null files array adds nothing. Example: with files {a, b} and titles {x}, b gets a
        // null title from at().
        for (int i = 0; files != null && i < files.length; i++) {
            playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                    AudioFormat.fromName(at(trackTypes, i))));
        }
        return this;
    }

    PlaylistBuilder addTracks(List<AudioItem> tracks) {
        // Adds the given items themselves rather than copies, so they are shared with the caller's
        // list.
        playlist.items.addAll(tracks);
        return this;
    }

    /** Starts a set of four columns (files, then titles, descriptions, types through setValues). */
    PlaylistBuilder setFiles(String[] files) {
        // Drops any unfinished set, so each setFiles restarts the four-column count.
        columns.clear();
        columns.add(files);
        return this;
    }

    /** The next column after setFiles; the fourth column adds the tracks. */
    PlaylistBuilder setValues(String[] values) {
        columns.add(values);
        // Example: setFiles(f), setValues(t), setValues(d), setValues(types) adds the tracks on
        // the last call and clears the columns for the next set.
        if (columns.size() == 4) {
            addTracks(columns.get(0), columns.get(1), columns.get(2), columns.get(3));
            columns.clear();
        }
        return this;
    }

    String getId() {
        return playlist.id;
    }

    /**
     * Returns the playlist with each playlist-file entry replaced by its entries, or null when a playlist file
     * cannot be downloaded. After cancel() it stops early and isCancelled() stays true.
     */
    Playlist build() {
        stage = Stage.RUNNING;
        try {
            ArrayList<AudioItem> expanded = new ArrayList<AudioItem>();
            for (AudioItem item : playlist.items) {
                // Checked once per entry. A cancel breaks out here, and the entries handled so far
                // still replace the list below, so the returned playlist is cut short rather than
                // null.
                if (cancelled) {
                    break;
                }
                if (item.getSource().isExpandable()) {
                    // A file with no entries adds nothing, so that item drops out of the list.
                    expanded.addAll(download(item));
                } else {
                    expanded.add(item);
                }
            }
            // Replacing the items in place keeps the same Playlist instance the builder was
            // filling.
            playlist.items.clear();
            playlist.items.addAll(expanded);
            return playlist;
        } catch (IOException e) {
            // Any failed download, including a non-200 response or a malformed URL, makes the
            // whole build null; the playlist's items stay as they were, because the exception
            // comes before the clear.
            return null;
        } finally {
            // Runs on every exit, so isRunning() turns false even when a RuntimeException escapes.
            stage = Stage.DONE;
        }
    }

    /** The build stops before its next entry; a download under way (a small playlist file) is finished first. */
    void cancel() {
        cancelled = true;
    }

    boolean isCancelled() {
        return cancelled;
    }

    boolean isPending() {
        return stage == Stage.PENDING;
    }

    boolean isRunning() {
        return stage == Stage.RUNNING;
    }

    /** The stream entries of a .pls ("[playlist]", FileN= / TitleN=) or .m3u (#EXTINF titles) file. */
    private List<AudioItem> download(AudioItem item) throws IOException {
        ArrayList<String> lines = new ArrayList<String>();
        HttpURLConnection c = (HttpURLConnection) new URL(item.getUri()).openConnection();
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 response becomes an IOException, which build() turns into a null
                // result.
                throw new IOException("HTTP " + c.getResponseCode() + " for " + item.getUri());
            }
            // The whole file is read into trimmed lines before parsing, and the connection is
            // closed before any entry is built.
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        } finally {
            c.disconnect();
        }
        ArrayList<AudioItem> entries = new ArrayList<AudioItem>();
        // The format is chosen by the first line only: "[playlist]" in any case means .pls, and
        // anything else is read as .m3u.
        if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
            for (String line : lines) {
                if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 4) {
                    String n = line.substring(4, line.indexOf('='));
                    String title = valueOf(lines, "Title" + n + "=");
                    entries.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(),
                            title != null ? title : item.getTitle(), item.getDescription(), AudioFormat.STREAM));
                }
            }
        } else {
            String title = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    // The title is the text after the first comma, so "#EXTINF:-1,News" gives
                    // "News", and it applies only to the next URI line.
                    title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    entries.add(new AudioItem(line, title != null && title.length() > 0 ? title : item.getTitle(),
                            item.getDescription(), AudioFormat.STREAM));
                    // Reset so that a URI with no #EXTINF line of its own falls back to the
                    // entry's title.
                    title = null;
                }
            }
        }
        return entries;
    }

    private static String valueOf(List<String> lines, String key) {
        for (String line : lines) {
            // A case-insensitive prefix match where the first matching line wins; the rest of that
            // line is trimmed.
            if (line.regionMatches(true, 0, key, 0, key.length())) {
                return line.substring(key.length()).trim();
            }
        }
        return null;
    }

    private static String at(String[] values, int i) {
        // Returns null for a null array or an index past its end.
        return values != null && i < values.length ? values[i] : null;
    }
}

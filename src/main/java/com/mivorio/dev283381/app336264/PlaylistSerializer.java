/*
 * Turns a Playlist into a two-line JSON file and back. toJson and fromJson map the playlist fields
 * and each audio item, while save, load and readPlaylist do the file work and keep stage, failed
 * and state up to date. The volatile fields let another thread cancel a job or poll its progress.
 * failed is never cleared once set, so readPlaylist returns null after a bad header. readPlaylist
 * needs load to run first, because only load sets filename.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Stores one playlist as a JSON file in app storage. The file has two lines: a header object with the save time
 * ("timestamp", ms since the epoch) and the playlist "id", then the playlist object. A load comes in two phases:
 * load() reads only the header, so the caller can test the age, then readPlaylist() reads the body. Writing
 * CANCELLED into state (from any thread) stops a load; a new serializer is made for each job.
 */
class PlaylistSerializer {

    /**
     * Each public phase sets RUNNING on entry and DONE in its finally block, so isPending and
     * isRunning describe only the latest call.
     */
    private enum Stage { PENDING, RUNNING, DONE }

    /**
     * Checked only after a file read; a read already under way runs to the end, and save never
     * checks it.
     */
    volatile CancelState state;
    /** From the header after load(); the playlist's id before save(). */
    String id;
    /** The save time read by load(). */
    long timestamp;

    /**
     * Null when the no-argument constructor is used; save passes it to toJson, so a saving
     * serializer needs a non-null playlist.
     */
    private final Playlist playlist;
    private volatile Stage stage = Stage.PENDING;
    /**
     * Set by an empty file, a missing header or body line, or a JSONException; nothing resets it.
     */
    private volatile boolean failed;
    /**
     * Set only by load; save writes to its own argument and leaves this field unchanged.
     */
    private String filename;

    PlaylistSerializer() {
        this(null);
    }

    /**
     * The id is copied here so that save can write it into the header.
     */
    PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            id = playlist.getId();
        }
    }

    /** Phase 1: reads the header. A missing file throws FileNotFoundException; a bad header sets hasFailed(). */
    void load(Context context, String filename) throws IOException {
        stage = Stage.RUNNING;
        this.filename = filename;
        try {
            String header = readLine(context, 0);
            if (isCancelled()) {
                return;
            }
            // An empty file counts as failed, while a missing file throws FileNotFoundException
            // from openFileInput past this method.
            if (header == null) {
                failed = true;
                return;
            }
            JSONObject json = new JSONObject(header);
            // A header with no timestamp throws a JSONException, which sets failed; a missing id
            // is read as null because of the explicit default.
            timestamp = json.getLong("timestamp");
            id = json.optString("id", null);
        } catch (JSONException e) {
            failed = true;
        } finally {
            stage = Stage.DONE;
        }
    }

    /** Phase 2: reads the playlist after load(); null when cancelled or failed. */
    Playlist readPlaylist(Context context) throws IOException {
        stage = Stage.RUNNING;
        try {
            // If filename is null, load was never called, so nothing is read.
            if (isCancelled() || failed || filename == null) {
                return null;
            }
            String body = readLine(context, 1);
            if (body == null) {
                failed = true;
                return null;
            }
            // Checked again after the read, so a cancel made during the read skips parsing.
            if (isCancelled()) {
                return null;
            }
            // A missing playlistMode, repeatMode, playbackState, currentIndex or items entry
            // throws a JSONException and sets failed.
            return fromJson(new JSONObject(body));
        } catch (JSONException e) {
            failed = true;
            return null;
        } finally {
            stage = Stage.DONE;
        }
    }

    /** Writes header and playlist, replacing the file. */
    void save(Context context, String filename) throws IOException {
        stage = Stage.RUNNING;
        try {
            JSONObject header = new JSONObject();
            // This is the time that load later reads back so the caller can check the age.
            header.put("timestamp", System.currentTimeMillis());
            // Android's JSONObject.put with a null value removes the key, so a null id is simply
            // absent from the header.
            header.put("id", id);
            // The body is built before the file is opened, because openFileOutput with
            // MODE_PRIVATE truncates the file and a JSON error at this point leaves the old file
            // intact.
            String body = toJson(playlist).toString();
            Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(header.toString());
                // JSONObject.toString writes compact text and escapes newlines inside strings, so
                // each object takes exactly one line for readLine.
                writer.write('\n');
                writer.write(body);
                writer.write('\n');
            } finally {
                writer.close();
            }
        } catch (JSONException e) {
            // The JSONException is wrapped so that callers handle only IOException.
            throw new IOException(e);
        } finally {
            stage = Stage.DONE;
        }
    }

    boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    boolean hasFailed() {
        return failed;
    }

    boolean isPending() {
        return stage == Stage.PENDING;
    }

    boolean isRunning() {
        return stage == Stage.RUNNING;
    }

    /** Line index of the file (0 the header, 1 the playlist), or null if the file is shorter. */
    private String readLine(Context context, int index) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line = reader.readLine();
            // Skips index more lines and stops early at the end of the file; for example, with
            // index 1 and a one-line file this returns null.
            for (int i = 0; i < index && line != null; i++) {
                line = reader.readLine();
            }
            return line;
        } finally {
            reader.close();
        }
    }

    /**
     * Enum fields are stored by name(), and values that are null drop their keys, which is what
     * string() expects when reading.
     */
    static JSONObject toJson(Playlist p) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", p.id);
        json.put("activityClassName", p.activityClassName);
        json.put("title", p.title);
        json.put("description", p.description);
        json.put("image", p.image);
        json.put("options", p.options);
        json.put("type", p.type);
        json.put("autoPlay", p.autoPlay);
        json.put("expandMode", p.expandMode != null ? p.expandMode.name() : null);
        json.put("playlistMode", p.getPlaylistMode().name());
        json.put("repeatMode", p.getRepeatMode().name());
        json.put("playbackState", p.getPlaybackState().name());
        json.put("currentIndex", p.getCurrentIndex());
        JSONArray items = new JSONArray();
        // Items are written in list order, so currentIndex still points to the same item after a
        // round trip.
        for (AudioItem item : p.items) {
            JSONObject i = new JSONObject();
            i.put("uri", item.getUri());
            i.put("title", item.getTitle());
            i.put("description", item.getDescription());
            i.put("type", item.getSource().name());
            i.put("artist", item.artist);
            i.put("album", item.album);
            i.put("year", item.year);
            i.put("composer", item.composer);
            items.put(i);
        }
        json.put("items", items);
        return json;
    }

    /**
     * Text, image, options and autoPlay are read leniently, with optInt defaulting to 0 and
     * optBoolean to false; the three modes, currentIndex, items and each item's type are required.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(json, "id");
        p.activityClassName = string(json, "activityClassName");
        p.title = string(json, "title");
        p.description = string(json, "description");
        p.image = json.optInt("image");
        p.options = json.optInt("options");
        p.type = string(json, "type");
        p.autoPlay = json.optBoolean("autoPlay");
        String expand = string(json, "expandMode");
        // An absent expandMode key reads as null, which mirrors toJson writing null for a null
        // mode.
        p.expandMode = expand != null ? ExpandMode.valueOf(expand) : null;
        p.setPlaylistMode(PlaylistMode.valueOf(json.getString("playlistMode")));
        p.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
        p.setPlaybackState(PlaybackState.valueOf(json.getString("playbackState")));
        p.setCurrentIndex(json.getInt("currentIndex"));
        JSONArray items = json.getJSONArray("items");
        for (int n = 0; n < items.length(); n++) {
            JSONObject i = items.getJSONObject(n);
            // The type key holds getSource().name(), as written by toJson, so it is parsed back
            // with AudioFormat.valueOf.
            AudioItem item = new AudioItem(string(i, "uri"), string(i, "title"), string(i, "description"),
                    AudioFormat.valueOf(i.getString("type")));
            item.artist = string(i, "artist");
            item.album = string(i, "album");
            item.year = string(i, "year");
            item.composer = string(i, "composer");
            p.items.add(item);
        }
        return p;
    }

    /** A value that was saved as null is absent from the object. */
    private static String string(JSONObject json, String key) {
        // isNull is true for both a missing key and a JSON null, so a missing year gives null
        // rather than "".
        return json.isNull(key) ? null : json.optString(key);
    }
}

/*
 * Reads the persisted cache map in the background. The named file holds a JSON object whose items
 * array has uri, path, status, progress and downloaded for each entry. Each entry is replayed
 * through AudioCacheMap's setters into a fresh map. The result goes back as a package-local
 * broadcast carrying the filename, so a receiver can match it to its request.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache map from the app-private file FILENAME that AudioCacheSaver wrote and
 * broadcasts LOADED with it as AUDIO_CACHE; a file not saved yet loads as an empty map. A file
 * that cannot be read is broadcast as ERROR. Both carry FILENAME.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
        Intent broadcast;
        try {
            AudioCacheMap map = new AudioCacheMap();
            try {
                // A missing items key or malformed JSON throws JSONException, which turns the
                // whole load into ERROR rather than a partial map.
                JSONArray items = new JSONObject(read(filename)).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    String uri = o.getString("uri");
                    map.setPath(uri, o.getString("path"));
                    // CacheState.valueOf throws IllegalArgumentException for an unknown status
                    // name. That lands in the RuntimeException catch, so one bad entry fails the
                    // whole file.
                    map.setStatusWithProgress(uri, o.getInt("progress"), CacheState.valueOf(o.getString("status")));
                    map.setDownloaded(uri, o.getBoolean("downloaded"));
                }
            } catch (FileNotFoundException e) {
                // not saved yet: the empty map
            }
            broadcast = new Intent("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.LOADED");
            broadcast.putExtra("com.mivorio.dev283381.app336264.extra.AUDIO_CACHE", map);
        } catch (IOException | JSONException | RuntimeException e) {
            broadcast = new Intent("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Limiting the broadcast to this package means only the app's own receivers get it.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }

    /**
     * openFileInput throws FileNotFoundException for an absent file, which the caller treats as an
     * empty map. Otherwise the whole file is read in 8 KB chunks.
     */
    private String read(String filename) throws IOException {
        InputStream in = openFileInput(filename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8, the same encoding AudioCacheSaver uses to write the file.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}

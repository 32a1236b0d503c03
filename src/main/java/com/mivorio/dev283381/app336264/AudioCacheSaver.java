/*
 * Writes the parcelled cache map as {"items":[...]}, one object per entry, in the format
 * AudioCacheLoader reads back. The outcome is reported by a package-local broadcast whose action
 * ends in SAVED or ERROR.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Saves the cache map (AUDIO_CACHE) as JSON to the app-private file FILENAME, then broadcasts
 * SAVED, or ERROR when it could not be written; both carry FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
        // If the extra is missing, map is null and the synchronized block throws
        // NullPointerException, which the catch below reports as ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev283381.app336264.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            JSONArray items = new JSONArray();
            // Holds the map's own lock while iterating, the same lock its synchronized methods
            // use, so no setter can change the HashMap mid-iteration.
            synchronized (map) {
                for (Map.Entry<String, CacheItem> e : map.items.entrySet()) {
                    CacheItem item = e.getValue();
                    items.put(new JSONObject()
                            .put("uri", e.getKey())
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("progress", item.progress)
                            .put("downloaded", item.downloaded));
                }
            }
            // The file is opened only after the JSON array is built, so a JSON failure leaves the
            // old file untouched. MODE_PRIVATE replaces any earlier contents.
            OutputStream out = openFileOutput(filename, MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // For example, a failed write produces the action
        // com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.ERROR.
        Intent broadcast = new Intent("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}

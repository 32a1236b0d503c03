/*
 * Maps each track URI to a CacheItem, with every access synchronized. Getters return defaults for
 * unknown URIs: an empty path, NONE status, or the empty item. Setters create the entry on first
 * use, and a real status change notifies a single CacheListener. The map also works out where a
 * URI's cache file goes, and it travels as a Parcelable, which is how the saver service receives
 * it and how the loader returns it.
 */
package com.mivorio.dev283381.app336264;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by track URI. Cache files live in the app's own folder on external
 * storage, whose path is known without a Context. Setters create a missing entry. The sync tasks use the
 * map from their background threads while the receivers change it on the main thread, so every
 * access is synchronized. The listener is not parcelled.
 */
public class AudioCacheMap implements PendingLoader, Parcelable {
    /**
     * One shared instance, so anything written into it is seen by every holder of EMPTY.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Not written to the parcel, so a map rebuilt from a Parcel, such as the one the loader
     * broadcasts, has no listener until setListener is called.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create. Callers must hold the lock; the synchronized setters do, and the Creator
     * works on a fresh map that no other thread can see yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String makePath(String fromUri) {
        // Not synchronized because it reads no entries. For example, a URI ending in /song.mp3
        // maps to the cache directory plus the hex hash, an underscore and song.mp3.
        return new File(getCacheDirectory(), getFileName(fromUri)).getPath();
    }

    /** The URI's last path segment, made safe for a file name and prefixed with the URI's hash. */
    @Override
    public String getFileName(String uri) {
        // Any character other than a letter, digit, dot, underscore or dash becomes an underscore;
        // for example, "a b.mp3" becomes "a_b.mp3". The hash prefix keeps different URIs with the
        // same last segment apart in most cases. A URI ending in '/' gives just the hash and an
        // underscore.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    @Override
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets the empty string, and no entry is created.
        return item != null ? item.path : "";
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        // A null path is stored as the empty string, the same value getPath returns for an unknown
        // URI.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public void setStatus(String uri, CacheState status) {
        // The listener is captured inside the lock but called after it is released, so the
        // callback can call back into the map without holding its lock. Setting a status equal to
        // the current one notifies no one.
        CacheListener changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.status != status) {
                item.status = status;
                changed = listener;
            }
        }
        if (changed != null) {
            changed.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setStatusWithProgress(String uri, int progress, CacheState status) {
        // Progress is stored first, so a listener fired by the status change already sees the new
        // progress. The two steps are separate locks, not one atomic update.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheState.NONE;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI yields CacheItem.empty() instead of null and adds no entry.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public String getCacheDirectory() {
        // Built only from the external storage root and a fixed app folder, which is why no
        // Context is needed.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev283381.app336264/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // Each entry is written as uri, path, status name, progress, then downloaded as 1 or 0.
        // createFromParcel must read the same fields in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Counts down from the written size, so a size of zero yields an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.entry(in.readString());
                item.path = in.readString();
                // Status travels by name; valueOf throws if the name is not a CacheState constant.
                item.status = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

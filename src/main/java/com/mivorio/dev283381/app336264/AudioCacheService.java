/*
 * Keeps the audio download cache as a started and bound Android service, delegating the
 * PendingLoader calls to its cache map and returning empty defaults once the map is gone. Saving,
 * loading and downloading run in separate services started by explicit intents. Their results come
 * back as broadcasts to three receivers registered in onCreate, which update this service's fields
 * and re-broadcast AudioCache events. Those receivers share the saving, loading, currentFileName
 * and pendingFileName fields with this service. Switching cache files goes through queueCache,
 * which saves the current file first and leaves the new one pending until the saver receiver
 * reports that the save has finished.
 */
package com.mivorio.dev283381.app336264;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PendingLoader {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True while a save job started by saveCache has not reported back. savingFileName holds that
     * job's file name, or "" when idle, and also blocks a second save of the same name.
     */
    boolean saving;
    String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Same pair for load jobs; the loader receiver accepts only results whose name matches
     * loadingFileName.
     */
    boolean loading;
    String loadingFileName;
    /**
     * Name of the file whose contents are in the cache. It is set only when a load succeeds and is
     * "" until then, so queueCache loads directly with nothing to save first.
     */
    String currentFileName = "";
    /**
     * File queued by queueCache to load after the current save ends; "" means nothing is waiting.
     */
    String pendingFileName = "";
    /**
     * Typed as the interface, but saveCache casts it to AudioCacheMap, and the loader receiver
     * replaces it with a map sent back from the load job.
     */
    PendingLoader cache;
    private final Handler handler = new Handler();
    /**
     * Only stored by setListener; it is not passed on to the cache.
     */
    CacheListener listener;

    public AudioCacheService() {
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // EMPTY is compared by reference; either it or null is replaced by a fresh map before the
        // listener is set.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // the cache tasks read the network state through this context
        NetworkUtils.context = getApplicationContext();
        cache.setListener(new ServiceCacheListener(this));
        // The null checks keep each receiver from being registered twice; onDestroy sets them back
        // to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev283381.app336264.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerInternalReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerInternalReceiver(saverReceiver, intentFilter);
                // The flags are reset only at the point where the receiver that would clear them
                // is registered.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerInternalReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 a runtime receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * keeps other apps from sending it these actions.
     */
    private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast reaches this instance after it
        // is destroyed.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // This runs after savingFileName was reset to "", so the duplicate check in saveCache
        // cannot skip this final save. Nothing is saved if no file was ever loaded, since
        // currentFileName is then "".
        saveCache(currentFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, the delegating methods return their defaults and the job-starting methods
        // do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps onto a method below; SET_ITEM and unknown actions have no effect. Every
        // path returns START_NOT_STICKY, so the system does not recreate the service on its own
        // after killing it.
        String action = intent.getAction();
        String fileName;
        if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.SAVE_CACHE")) {
            fileName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            // A missing or empty name falls back to the fixed default cache file, for both save
            // and load.
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev283381.app336264_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.LOAD_CACHE")) {
            fileName = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev283381.app336264_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.SET_ITEM")) {
            // ignored
        } else if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev283381.app336264.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
            // Missing AUTOPLAY and OVERWRITE extras default to false. A missing FROM_URI makes
            // startDownload return false without doing anything.
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev283381.app336264.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts an AudioCacheSaver job with the whole map and its target name. It is skipped for a
     * null or empty name, a null cache, or a name that is already being saved. For example, while
     * "a.dat" is saving, a second saveCache("a.dat") does nothing until the saver receiver clears
     * savingFileName. The cast requires the cache to be an AudioCacheMap.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    // save cache only if we are not already saving this file
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheMap map = (AudioCacheMap) cache;
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUDIO_CACHE", map);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                    // note: when finished, it'll broadcast SAVED
                }
            }
        }
    }

    /**
     * Starts an AudioCacheLoader job, sending only the name, not the cache; the result arrives
     * through AudioCacheLoaderReceiver, which swaps in the loaded map. A load for the name already
     * loading is skipped. Starting a load for the pending name clears that name so it is not
     * loaded twice.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", fileName);
                    loading = true;
                    loadingFileName = fileName;
                    startService(intent);
                    // note: when finished, it'll broadcast LOADED
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles three cases. With no file loaded yet, the new file loads at once. For a different
     * file, it is queued and the current file is saved first; the saver receiver then starts its
     * load. For the current file, any queued switch is dropped. For example, with current "a.dat",
     * queueCache("b.dat") sets pending "b.dat" and saves "a.dat". A call with "c.dat" before that
     * save ends overwrites the pending name, so only "c.dat" is loaded.
     */
    public final void queueCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (currentFileName == null || currentFileName.length() == 0) {
                loadCache(filename);
            } else if (!filename.equals(currentFileName)) {
                pendingFileName = filename;
                saveCache(currentFileName);
            } else {
                pendingFileName = "";
            }
        }
    }

    /**
     * Sends CANCEL to FileDownloader only when the entry's status is DOWNLOADING; queued and other
     * entries are left alone. The downloader's CANCELLED broadcast then sets the status through
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheState status = cache.getStatus(uri);
                if (status != CacheState.QUEUED && status == CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev283381.app336264.FileDownloader.action.CANCEL");
                    // a service intent must be explicit (API 21+): address the running downloader
                    intent.setClass(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", uri);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the uri is cached and the cache is available, even if the stored
     * path is empty and nothing is done. An existing file is removed by a FileDeleteTask with a
     * callback holding the uri and path. If the file is already gone, the entry is marked not
     * downloaded and READY at once.
     */
    public final boolean deleteCachedFile(String fromUri) {
        boolean deleting = false;
        if (cache != null) {
            if (fromUri == null || fromUri.length() == 0) {
                // nothing to delete
            } else if (!CachePrefs.isCacheAvailable()) {
                // nothing to delete, cache is unavailable
            } else {
                if (cache.isCached(fromUri)) {
                    deleting = true;
                    String path = cache.getPath(fromUri);
                    if (path != null && path.length() != 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteCallback(this, fromUri, path));
                            task.execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheState.READY);
                        }
                    }
                }
            }
        }
        return deleting;
    }

    /**
     * Returns true when it either reports the file as already cached or starts a FileDownloader
     * job. It returns false for a null cache, an empty uri or an unavailable cache. overwrite only
     * decides whether the cached-file shortcut is skipped; the downloader itself always gets
     * OVERWRITE false.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // A cached entry whose file no longer exists falls through and is downloaded
                // again.
                if (!overwrite && cache.isCached(fromUri)) {
                    // already cached: only overwrite if explicitly asked
                    String path = cache.getPath(fromUri);
                    File file = new File(path);
                    if (file.exists()) {
                        // the file is stored, so report it as already in cache instead of downloading
                        cache.setStatus(fromUri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", path);
                        intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoplay);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                if (CachePrefs.isCacheAvailable()) {
                    // The entry is marked QUEUED before the job starts. FileDownloaderReceiver
                    // later moves it to DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
                    cache.setStatus(fromUri, CacheState.QUEUED);
                    // The target directory is created first. A fresh path is made and stored on
                    // every call, so the TO_PATH extra reads back the path just set.
                    new File(cache.getCacheDirectory()).mkdirs();
                    String path = cache.makePath(fromUri);
                    cache.setPath(fromUri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.OVERWRITE", false);
                    // reject HTML responses
                    ArrayList<String> unacceptable = new ArrayList<String>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev283381.app336264.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(intent);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // return true to receive onRebind later
        return true;
    }

    /**
     * This and the delegating methods below forward to the cache. Once onDestroy has cleared it,
     * they return "", false, NONE or an empty item, or do nothing.
     */
    @Override
    public final String makePath(String fromUri) {
        if (cache != null) {
            return cache.makePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getFileName(String uri) {
        if (cache != null) {
            return cache.getFileName(uri);
        }
        return "";
    }

    @Override
    public final String getPath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public final void setStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * The status travels as the enum constant's name string, such as "DOWNLOADING", under the
     * STATUS extra, with the uri under FILE.
     */
    final void broadcastStatusChange(String uri, CacheState newStatus) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        String status = newStatus.name();
        intent.putExtra("com.mivorio.dev283381.app336264.extra.STATUS", status);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public final void setStatusWithProgress(String uri, int progress, CacheState status) {
        if (cache != null) {
            cache.setStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final boolean contains(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    @Override
    public final CacheState getStatus(String uri) {
        if (cache != null) {
            return cache.getStatus(uri);
        }
        return CacheState.NONE;
    }

    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the same ERROR action as broadcastError and broadcastErrorMessage; the three differ
     * only in extras. This one puts the given name in FILE, broadcastError puts "", and
     * broadcastErrorMessage adds ERROR_MESSAGE.
     */
    final void broadcastErrorFile(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Used for cancelled save and load jobs alike; the FILENAME extra tells which file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Carries the AUTOPLAY flag that came back with the downloader's result.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
}

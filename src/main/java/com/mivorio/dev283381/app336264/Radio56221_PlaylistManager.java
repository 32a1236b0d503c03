/*
 * Runs playlist load, expand and save requests one at a time on a background worker, picking the
 * work by intent action and answering each with a broadcast that carries the result or a status
 * name. Load reads a serialized playlist through PlaylistSerializer and rejects it when older than
 * a maximum age. Expand builds a full playlist from four string-array resources through
 * PlaylistBuilder and can then save it. Every status change goes through setStatus, which also
 * stores it in private shared preferences for the static query helpers. Cancel requests act in
 * onStartCommand, flagging the service, serializer and builder that the worker later checks.
 */
package com.mivorio.dev283381.app336264;

import static com.mivorio.dev283381.app336264.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so onHandleIntent runs queued intents one after another on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Radio56221_PlaylistManager extends IntentService
{
    private static final String TAG = "PlaylistManager";
    private static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back, in the
     * PREFS_NAME preferences file.
     */
    private static final String STATUS = "STATUS";

    public static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because the worker writes them and onStartCommand or onDestroy
     * read or change them from the main thread.
     */
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request and never cleared, so once true it makes every later load or
     * expand on this service instance report a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = UNKNOWN;

    public Radio56221_PlaylistManager() {
        super("Radio56221_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.v(TAG, "onHandleIntent() - action: " + action);

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age defaults to one day; a value of zero or
                // less turns the staleness check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = null;
                    if (BuildConfig.DEBUG) Log.v(TAG, "handleLoading: \"" + filename + "\", " + maxAgeMillis + ", mCancelled: " + cancelled);

                    // Returns null for a stale, missing, failed or cancelled file, leaving the
                    // reason in status.
                    loadedPlaylist = loadSavedPlaylist(filename, maxAgeMillis);

                    // Checked after the load so a cancel that arrived while the file was read
                    // still wins; the builder may be one left from an earlier expand request.
                    if (!cancelled && (serializer == null || !serializer.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (BuildConfig.DEBUG) Log.v(TAG, "broadcastLoaded(), status: " + status);
                            if (loadedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            if (BuildConfig.DEBUG) Log.v(TAG, "broadcastNotLoaded(), status: " + status);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is whatever loadSavedPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        // Reports the CANCELLED_LOADING status and the filename, with no playlist
                        // ID.
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches the serializer.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // The incoming playlist supplies only the ID, activity class, title, type, mode
                // and options; its tracks come from the resource arrays.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                Playlist expandedPlaylist = null;
                boolean save = false;
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    // Missing resource ID extras default to 0.
                    final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports it as ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (BuildConfig.DEBUG) Log.v(TAG, "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a cancel from onStartCommand
                            // can reach the builder while addTracks runs.
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (playlistBuilder != null) {
                                final String[] fileArray = resources.getStringArray(filesArrayId);
                                final String[] titlesArray = resources.getStringArray(titlesArrayId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);

                                // The four arrays are handed over together, each read from its own
                                // resource ID.
                                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).setType(playlist.getType()).setPlaylistMode(playlist.getPlaylistMode()).setOptions(playlist.getOptions()).addTracks(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                                if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistBuilder ID = " + playlistBuilder.getId());
                                if (BuildConfig.DEBUG) Log.v(TAG, "expandedPlaylist ID = " + expandedPlaylist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                            }
                        }
                    }
                    // Status was set to CANCELLED_EXPANDING only by the early cancel check, so
                    // this branch stops a second error broadcast.
                    if (status == CANCELLED_EXPANDING) {
                        // The early cancel check has already reported this request.
                    } else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastExpanded(), status: " + status);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the expanded broadcast, so receivers get the playlist
                        // before any save result.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saving from a direct request sets SAVING twice, here and inside savePlaylist,
                // with the same value.
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Shared by the save action and by expand with save-after-expanding. It ends in a SAVED
     * broadcast with the filename, or an ERROR_SAVING error broadcast when the playlist or
     * filename is missing or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (BuildConfig.DEBUG) Log.v(TAG, "savePlaylist(), filename: " + filename);
        if (BuildConfig.DEBUG) Log.v(TAG, "playlist: " + playlist);
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            if (BuildConfig.DEBUG) Log.v(TAG, "Saving playlist to: \"" + filename + "\"");
            // Held in the field so cancel paths can see it; onDestroy leaves it alone while status
            // is SAVING.
            serializer = new PlaylistSerializer(playlist);
            if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + playlist.getId());
            if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
            if (serializer != null) {
                try {
                    serializer.save(this, filename);
                    setStatus(SAVED);
                    if (BuildConfig.DEBUG) Log.v(TAG, "broadcastSaved(), status: " + status);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns a playlist only when the serializer loaded the file without failing or being
     * cancelled and the age check passed. Each outcome sets a status: FRESH, STALE, ERROR_LOADING
     * or NOT_FOUND; a cancelled load leaves LOADING for the caller's cancel check to replace.
     */
    private Playlist loadSavedPlaylist(String filePathDataDirRelative, long maxAgeMillis) {
        if (BuildConfig.DEBUG) Log.v(TAG, "loadSavedPlaylist: \"" + filePathDataDirRelative + "\", " + maxAgeMillis);
        Playlist playlist = null;
        if (BuildConfig.DEBUG) Log.v(TAG, "Checking for playlist: " + filePathDataDirRelative);
        // A new serializer per load, stored in the field so onStartCommand can cancel it mid-read.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the file's age.
                final long timeDeserializing = System.currentTimeMillis();
                serializer.load(this, filePathDataDirRelative);
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    if (BuildConfig.DEBUG) Log.v(TAG, "mPlaylistSerializer ID = " + serializer.id);
                    // For example, with the default maximum of 86,400,000 ms and a stored
                    // timestamp 90,000,000 ms before the read began, age is 90,000,000, which
                    // exceeds the maximum, so the file is STALE. A negative age means a timestamp
                    // later than now and is also treated as STALE.
                    long age = timeDeserializing - serializer.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        if (BuildConfig.DEBUG) Log.v(TAG, "Playlist deemed stale, age: " + age + "ms, rejected: " + filePathDataDirRelative);
                        setStatus(STALE);
                    } else {
                        // The playlist is rebuilt only after the age check passes, so a stale file
                        // is never turned into a playlist.
                        playlist = serializer.readPlaylist(this);
                        if (BuildConfig.DEBUG) Log.v(TAG, "playlist ID = " + playlist.getId());
                        if (BuildConfig.DEBUG) Log.v(TAG, "Playlist deemed fresh, age: " + age + "ms, loaded: " + filePathDataDirRelative);
                        setStatus(FRESH);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, "File not found, VAVAVOOM: " + filePathDataDirRelative);
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory status used by broadcasts and writes its name to preferences with
     * commit, which writes synchronously, so a reader in another component sees it once this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last written by setStatus; before any write it returns UNKNOWN. valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, UNKNOWN.name()));
            if (BuildConfig.DEBUG) Log.v(TAG, "got Status from prefs: " + status);
        }
        return status;
    }

    /**
     * The three helpers below each read preferences through getStatus on every call, not the
     * service's in-memory field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    /**
     * The status name tells receivers which failure or cancel happened; the filename and playlist
     * ID extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        if (BuildConfig.DEBUG) Log.v(TAG, "broadcastError(), status: " + status);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel can take
     * effect while the worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (BuildConfig.DEBUG) Log.v(TAG, "onStartCommand() - action: " + action);

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    // Sets the serializer's state directly, which its isCancelled check, used
                    // after load and in onHandleIntent, reads.
                    serializer.state = CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Asks the service to stop; the cancel intent is still passed to super and queued,
                // where onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy, while a running or pending load is.
        if (status != SAVING && serializer != null && (serializer.isRunning() || serializer.isPending())) {
            serializer.state = CancelState.CANCELLED;
        }
        // A running or pending build is cancelled so it can stop when the service is torn down.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
}

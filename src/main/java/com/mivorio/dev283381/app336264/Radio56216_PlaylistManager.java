/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome as a broadcast intent rather than a return value. onHandleIntent dispatches on the
 * action. A load goes through loadSavedPlaylist and a PlaylistSerializer. An expand builds a full
 * playlist from a compact one plus string array resources through a PlaylistBuilder, and may then
 * pass it to savePlaylist. Each step records a PlaylistStatus through setStatus, which also
 * persists it so the static getStoredStatus helpers can read progress from any ContextWrapper.
 * Cancel requests are caught in onStartCommand on the main thread, which sets the volatile fields
 * that the worker checks once its work returns.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist interactions.
 */
public class Radio56216_PlaylistManager extends IntentService {
    private static final String TAG = "PlaylistManager";

    protected static final String PACKAGE_NAME = "com.mivorio.dev283381.app336264";
    /**
     * Name of the private shared preferences file that setStatus writes and getStoredStatus reads;
     * both sides must use the same name or the stored status reads as UNKNOWN.
     */
    protected static final String STORED_VALUES_NAME = PACKAGE_NAME + ".Radio56216.PlaylistManager";

    /**
     * The status is stored as its enum constant name, which getStoredStatus turns back into a
     * PlaylistStatus with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    // Invokable actions from outside the IntentService.
    /**
     * Intent action asking this service to load a saved playlist named by {@link #EXTRA_FILENAME},
     * optionally limited by {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    public static final String ACTION_LOAD = PACKAGE_NAME + ".Radio56216.PlaylistManager.action.LOAD";
    /**
     * Intent action asking this service to expand the {@link Playlist} in {@link #EXTRA_PLAYLIST}
     * using the string array resources given in the resource id extras.
     */
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".Radio56216.PlaylistManager.action.EXPAND";
    /**
     * Intent action asking this service to save the {@link Playlist} in {@link #EXTRA_PLAYLIST}
     * to the file named by {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = PACKAGE_NAME + ".Radio56216.PlaylistManager.action.SAVE";
    /**
     * Intercepted in onStartCommand; the intent is still queued through super.onStartCommand, but
     * onHandleIntent does nothing with it.
     */
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".Radio56216.PlaylistManager.action.CANCEL";

    // Invokable action extras.
    /**
     * The name of the Intent extra field that carries a {@link Playlist}, both in requests and in
     * the loaded and expanded broadcasts.
     * @see #ACTION_EXPAND
     */
    public static final String EXTRA_PLAYLIST = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST";
    /**
     * The name of the Intent extra field that this class or others should use with the {@link #ACTION_LOAD}
     * action to give the maximum age of a stored playlist that may still be loaded.
     * @see #ACTION_LOAD
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Each resource id extra is an int naming a string array resource; a missing extra reads as 0,
     * and Resources.getStringArray throws Resources.NotFoundException for an id that does not
     * exist.
     */
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Boolean, default false, and honoured only together with an EXPAND request whose
     * EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read by the load, save and expand actions, and echoed back in the loaded, not-loaded, saved
     * and error broadcasts.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";

    // Invokation return actions and extras.
    /**
     * The name of the Intent action, usable as an extra field in an Intent, that this IntentService
     * should broadcast once a Playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".Radio56216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries EXTRA_PLAYLIST and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".Radio56216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_FILENAME and, in EXTRA_STATUS, the status that explains the miss, such as
     * NOT_FOUND or STALE.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".Radio56216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".Radio56216.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing request had
     * one.
     */
    public static final String BROADCAST_ERROR = PACKAGE_NAME + ".Radio56216.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds PlaylistStatus.name() as a string, so receivers can turn it back with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";

    /**
     * Only ever set to true, by onStartCommand on the main thread, and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; the broadcasts and onDestroy read this
     * copy, not the stored one.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
    /**
     * Serializer and builder of the current request, replaced for each one and kept in fields so
     * onStartCommand and onDestroy can cancel them from another thread.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the stored
     * timestamp is within maxAgeMillisecs; otherwise it returns null and leaves the reason in the
     * status.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        mPlaylistSerializer = new PlaylistSerializer();
        if (null != mPlaylistSerializer) {
            try {
                // Time is taken before the load, so the age excludes the time spent reading the
                // file.
                final long now = System.currentTimeMillis();
                mPlaylistSerializer.load(Radio56216_PlaylistManager.this, filename);
                // A cancelled load leaves the status at LOADING, as the caller set it, and a
                // failed load records ERROR_LOADING.
                // The caller's null result then leads to a cancel error or to a not-loaded
                // broadcast.
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    // Nothing to load.
                    if (mPlaylistSerializer.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = now - mPlaylistSerializer.timestamp;
                    // A limit of 0 or less turns the age check off. Example: with the 24 hour
                    // default of 86,400,000 ms, a file stamped 25 hours ago has an age of
                    // 90,000,000 ms and is STALE. A negative age, a stamp later than now, is also
                    // treated as stale.
                    if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = mPlaylistSerializer.readPlaylist(Radio56216_PlaylistManager.this);
                        // FRESH is set even if readPlaylist returns null, in which case the caller
                        // sends a not-loaded broadcast with status FRESH.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to record NOT_FOUND instead of ERROR_LOADING.
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components check progress through their own ContextWrapper; returns UNKNOWN when
     * no status was ever stored, and valueOf throws IllegalArgumentException if the stored text
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STORED_VALUES_NAME, Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * A null playlist, null filename or empty filename skips the save and goes straight to
     * ERROR_SAVING with an error broadcast carrying that filename. On success it returns early
     * after broadcasting, so the tail below runs only for rejected input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            // SAVING must be set before the write, because onDestroy leaves the serializer running
            // while the status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            mPlaylistSerializer = new PlaylistSerializer(playlist);
            if (null == mPlaylistSerializer) {
                return;
            }
            try {
                mPlaylistSerializer.save(Radio56216_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends nothing for a null playlist. The id goes in its own extra, the same one that error
     * broadcasts use, so a receiver can match either outcome to its request.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (null != playlist) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends nothing for a null playlist; onHandleIntent only calls it with a non-null one.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (null != playlist) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }

    /**
     * The status comes from mStatus, so this must run after loadSavedPlaylist has recorded why
     * nothing was loaded.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_STATUS, mStatus.name());
        broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_FILENAME, filename);
        // Let the receiver know what the status was.
        sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Takes the status from mStatus, so every caller sets the status first; a null filename or id
     * is left out of the intent.
     */
    private void broadcastError(final String filename, final String id) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_STATUS, mStatus.name());
        if (null != filename) {
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (null != id) {
            broadcastIntent.putExtra(Radio56216_PlaylistManager.EXTRA_PLAYLIST_ID, id);
        }
        // Broadcast the intent regardless of the status, but also let the receiver know what the status was.
        sendBroadcast(broadcastIntent);
    }

    /**
     * Updates the in-memory copy first, then stores the name. commit writes synchronously, so the
     * new value is stored before any broadcast that follows this call is sent.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        final SharedPreferences prefs = getSharedPreferences(STORED_VALUES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the stored status is LOADING or EXPANDING; UNKNOWN and every finished or
     * error status give false.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * True only while the stored status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStoredStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Radio56216_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio56216_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, including after stopSelf in onStartCommand; the serializer is
     * cancelled by setting its state field directly, the builder through cancel().
     */
    @Override
    public void onDestroy() {
        // Only cancel this if mPlaylistSerializer not in middle of saving, hopefully finish out that much.
        if ((mStatus != PlaylistStatus.SAVING) && (null != mPlaylistSerializer) && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
            mPlaylistSerializer.state = CancelState.CANCELLED;
        }
        if ((null != mPlaylistBuilder) && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one intent at a time in arrival order, so the serializer
     * and builder fields refer to the request in hand. Each branch stores an in-progress status
     * before any work.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any file access, so isLoadingOrExpanding reports the load at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms; a caller can pass 0 or less to accept a
                // file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours
                Playlist playlist = null;
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadSavedPlaylist(filename, maxAgeMillisecs);
                    // Checks the cancel flag, the serializer's own cancel state, and a builder
                    // that may be left over from an earlier expand in this service instance.
                    if (cancelled || ((null != mPlaylistSerializer) && mPlaylistSerializer.isCancelled())
                            || ((null != mPlaylistBuilder) && mPlaylistBuilder.isCancelled())) {
                        // Replaces whatever status loadSavedPlaylist recorded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist compactPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String id = null;
                Playlist playlist = null;

                // A missing compact playlist goes to the ERROR_EXPANDING branch at the end, with
                // no id to report.
                if (compactPlaylist != null) {
                    id = compactPlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects it and
                    // broadcasts a saving error.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before building reports CANCELLED_EXPANDING and builds
                    // nothing.
                    if (cancelled) {
                        id = compactPlaylist.getId();
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (compactPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id and activity class name from the compact
                            // playlist, copies its title, description, image and options, and adds
                            // tracks from the four string array resources.
                            mPlaylistBuilder = new PlaylistBuilder(compactPlaylist.getId(), compactPlaylist.getActivityClassName());
                            if (mPlaylistBuilder != null) {
                                playlist = mPlaylistBuilder.setTitle(compactPlaylist.getTitle())
                                        .setDescription(compactPlaylist.getDescription())
                                        .setImage(compactPlaylist.getImage())
                                        .setOptions(compactPlaylist.getOptions())
                                        .addTracks(res.getStringArray(filesResId),
                                                res.getStringArray(titlesResId),
                                                res.getStringArray(descriptionsResId),
                                                res.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder takes precedence, even if build returned a playlist.
                    if ((null != mPlaylistBuilder) && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (null != playlist) {
                        // The expanded broadcast goes out before the optional save, whose SAVING,
                        // SAVED or ERROR_SAVING status then replaces EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(playlist);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or ERROR_SAVING if the playlist or
                // filename is missing.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread for each start request, so a cancel reaches the serializer and
     * builder of the request now running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A cancel request is handled here, before it would wait in the worker queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (mPlaylistSerializer != null) {
                    // Cancelled through its state field, as in onDestroy.
                    mPlaylistSerializer.state = CancelState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                // stopSelf with no start id stops the service even with requests still queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

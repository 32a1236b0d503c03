/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reports each
 * outcome as a broadcast, and records its progress as a status name in shared preferences.
 * onStartCommand runs first on the main thread and handles CANCEL at once by flagging the service,
 * the current serializer and the current builder, then stopping the service. Every intent is then
 * queued for onHandleIntent, which handles one at a time. Load goes through loadSavedPlaylist,
 * which rejects saved files that are too old. Expand builds a playlist from resource string arrays
 * and may go on to savePlaylist. The static helpers read the stored status, so activities can
 * check progress.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56214_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds one entry: the status name under STATUS. setStatus writes it and
     * getStatus reads it, so any ContextWrapper can see the last status the service wrote.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Request actions. onStartCommand acts only on CANCEL, and onHandleIntent acts on the other
     * three. An intent with any other action is queued and ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts, each sent with CATEGORY_DEFAULT. NOT_LOADED and ERROR also carry the
     * current status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev283381.app336264.Radio56214.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both for incoming requests and for outgoing broadcasts. FILENAME, PLAYLIST
     * and PLAYLIST_ID appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    /**
     * Resource IDs of the string arrays read during expand. Each defaults to 0 when the extra is
     * absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This extra is honoured only when the filename is not the empty string; see how
     * doSaveAfterExpanding is computed.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Only a CANCEL command sets this, on the main thread, and nothing shown resets it. Once set,
     * any later load or expand in this instance is reported as cancelled. It is volatile so the
     * worker thread sees the write.
     */
    private volatile boolean cancelled;

    // the status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // for loading and saving playlists
    private volatile PlaylistSerializer playlistSerializer;

    // for expanding playlists
    private volatile PlaylistBuilder playlistBuilder;

    public Radio56214_PlaylistManager() {

        // Used to name the worker thread, important only for debugging
        super("Radio56214_PlaylistManager");
    }


    /*
     * Verbose logging is compiled out; the messages are still built.
     */
    private static void _LOGV(String msg) {
    }


    /*
     * Activities can check the status of the playlist manager
     * to determine if it is busy and what errors it encountered.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored, or when the preferences are
        // unavailable.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusStr = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored string to match a PlaylistStatus constant name exactly.
            // setStatus stores name(), so the two round-trip.
            status = PlaylistStatus.valueOf(statusStr);

            _LOGV("got Status from prefs: " + status);
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /*
     * Stores the status in the field and in the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because the broadcast helpers read it. commit() writes
        // synchronously on the calling thread, so a getStatus call made after this returns sees
        // the new value.
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /*
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }


    /*
     * We do this to ensure things get cleaned up properly
     * if this service is killed.
     */
    @Override
    public void onDestroy() {
        // A serializer is left alone while a save is in progress, so destroying the service
        // mid-save does not cancel the write. A load that is running or pending is flagged
        // cancelled.
        if (status != PlaylistStatus.SAVING && (playlistSerializer != null) &&
                (playlistSerializer.isRunning() || playlistSerializer.isPending())) {

            // tell serializer (and thread) that it's time to quit
            playlistSerializer.state = CancelState.CANCELLED;
        }

        // A running or pending builder is cancelled whatever the status is.
        if ((playlistBuilder != null) &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending())) {

            // tell builder (and thread) that it's time to quit
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }


    /*
     * This is called on a worker thread, not the main thread, to prevent blocking the UI.
     * The nature of this method allows incoming Intents to be queued and processed serially.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored, and so is an action that matches none of the branches.
        if (intent != null) {
            final String action = intent.getAction();
            _LOGV("onHandleIntent() - action: " + action);

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so getStatus reports the
                // service busy from the moment handling starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename gives ERROR_LOADING. broadcastError leaves out the
                // filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    _LOGV("handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled);

                    Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns. The service flag, the
                    // serializer's own state, or a builder left over from an earlier expand in
                    // this instance all count. Any of them overrides a playlist that loaded
                    // successfully.
                    if (cancelled || ((playlistSerializer != null) && playlistSerializer.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {
                        broadcastLoaded(loadedPlaylist, filename);

                    } else {
                        // The status sent here is whatever loadSavedPlaylist left behind: STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the serializer reported
                        // itself cancelled.
                        broadcastNotLoaded(filename);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Absent resource IDs stay 0 and are passed to getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" with the flag true gives false. A null filename with
                    // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean doSaveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    _LOGV("handleExpanding: \"" + filename + "\", mCancelled: " + cancelled);

                    Playlist expandedPlaylist = null;

                    // A CANCEL handled before this expand began stops it before any builder is
                    // made, and the original playlist ID is reported.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());

                    } else if (playlist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            // The new builder replaces any earlier one, so a CANCEL arriving now
                            // reaches this build.
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                            if (playlistBuilder != null) {
                                // The four arrays reach addTracks in this order: files, titles,
                                // descriptions, track types.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // build() may yield null. The checks below turn a null result into
                                // ERROR_EXPANDING unless the builder reports that it was
                                // cancelled.
                                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).
                                        setPlaylistMode(playlist.getPlaylistMode()).
                                        setOptions(playlist.getOptions()).
                                        setOptions(playlist.getOptions()).
                                        addTracks(files,
                                                titles,
                                                descrs,
                                                trackTypes).
                                        build();

                                _LOGV("playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName());
                                _LOGV("mPlaylistBuilder ID = " + playlistBuilder.getId());
                                _LOGV("expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = " + playlist.getActivityClassName());
                            }
                        }
                    }

                    // the builder reports whether the expansion was cancelled
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancellation was already reported above

                    } else if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        // A builder cancelled mid-build is reported with the ID taken from the
                        // incoming playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before the optional save. Listeners therefore
                        // receive the expanded playlist even if the save that follows ends in
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);

                        // if requested, save the playlist.
                        if (doSaveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No PLAYLIST extra was sent, so neither a filename nor an ID is attached to
                    // the error.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist validates both extras and broadcasts its own result. With bad
                // input, the status goes from SAVING to ERROR_SAVING.
                savePlaylist((Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // the processing of this action is done in onStartCommand(),
                // which is run in the main thread, so it supersedes
                // the other actions that might be waiting in the queue.

            }
        }
    }


    /*
     * Called by the system every time a client explicitly starts the service
     * by calling Context.startService(), providing the arguments it supplied
     * and a unique integer token representing the start request.
     *
     * This is called on the main thread, not a worker thread,
     * so it can act on incoming commands immediately.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            _LOGV("onStartCommand() - action: " + action);

            // process the commands of interest and peel off
            // the rest to be dispatched to the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                // Set on the main thread, so a load or expand already running on the worker sees
                // it when it checks for cancellation.
                cancelled = true;

                // The serializer is flagged through its state field. Unlike onDestroy, this also
                // applies during a save, though savePlaylist does not check the flag.
                if (playlistSerializer != null) {

                    // tell the serializer to cancel
                    playlistSerializer.state = CancelState.CANCELLED;
                }

                if (playlistBuilder != null) {

                    // tell the builder to cancel
                    playlistBuilder.cancel();
                }

                // Stopping the service leads to onDestroy, which makes its own cancellation
                // checks.
                stopSelf();
            }
        }

        // IntentService queues every intent here for onHandleIntent, including CANCEL, which does
        // nothing there. The return value is the one IntentService chooses from its redelivery
        // setting.
        return super.onStartCommand(intent, flags, startId);
    }


    /*
     * Tries to load the playlist saved under the given file name.
     * If the saved playlist is older than maxAge (when maxAge > 0),
     * it is rejected as stale. Returns the loaded playlist, or null.
     */
    private Playlist loadSavedPlaylist(final String filename, final long maxAge) {
        _LOGV("loadSavedPlaylist: \"" + filename + "\", " + maxAge);

        Playlist retVal = null;

        _LOGV("Checking for playlist: " + filename);
        // Replacing the field lets a CANCEL arriving during the load reach this serializer.
        playlistSerializer = new PlaylistSerializer();

        if (playlistSerializer != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistSerializer.load(this, filename);

                if (!playlistSerializer.isCancelled() &&
                        !playlistSerializer.hasFailed()) {

                    _LOGV("mPlaylistSerializer ID = " + playlistSerializer.id);
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before
                    // currentTime, the age is over the limit, so the result is STALE and null is
                    // returned. A negative age, meaning a timestamp after currentTime, is also
                    // stale. A maxAge of 0 or less turns the check off.
                    long playlistAge = currentTime - playlistSerializer.timestamp;

                    if (maxAge > 0 &&
                            (playlistAge < 0 ||
                                    playlistAge > maxAge)) {

                        _LOGV("Playlist deemed stale, age: " + playlistAge + "ms, " +
                                "rejected: " + filename);
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        retVal = playlistSerializer.readPlaylist(this);

                        _LOGV("playlist ID = " + (retVal != null ? retVal.getId() : null));

                        _LOGV("Playlist deemed fresh, age: " + playlistAge + "ms, loaded: " + filename);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistSerializer.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {
                // This is caught before IOException because it is a subclass. NOT_FOUND lets
                // receivers tell a missing file apart from a read failure.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return retVal;
    }


    /*
     * Saves the given playlist to the given file name.
     */
    private void savePlaylist(Playlist playlist, final String filename) {

        _LOGV("savePlaylist(), filename: " + filename);
        _LOGV("playlist: " + playlist);

        // A null playlist or a null or empty filename is rejected without making a serializer.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {

            // signal error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            _LOGV("Saving playlist to: \"" + filename + "\"");

            // This replaces any serializer from an earlier load, so a later cancel affects only
            // this one. Cancel does not stop save here.
            playlistSerializer = new PlaylistSerializer(playlist);

            _LOGV("playlist ID = " + playlist.getId());
            _LOGV("mPlaylistSerializer ID = " + playlistSerializer.id);

            if (playlistSerializer != null) {
                try {
                    // The save runs on the worker thread. SAVED is stored before the broadcast, so
                    // receivers calling getStatus see the same outcome.
                    playlistSerializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * A null playlist sends nothing, so no LOADED broadcast reaches listeners.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        _LOGV("broadcastLoaded(), status: " + status);

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        }
    }


    /**
     * The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart. The filename
     * is put in even when it is null.
     */
    private void broadcastNotLoaded(String filename) {
        _LOGV("broadcastNotLoaded(), status: " + status);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }


    /**
     * The ID is sent separately as well as inside the playlist, so receivers can match it without
     * unparcelling.
     */
    private void broadcastExpanded(Playlist playlist) {
        _LOGV("broadcastExpanded(), status: " + status);

        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(broadcastIntent);
        }
    }


    private void broadcastSaved(String filename) {
        _LOGV("broadcastSaved(), status: " + status);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }


    /**
     * The status is always attached. The filename and the playlist ID are added only when they are
     * non-null, so receivers must handle either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        _LOGV("broadcastError(), status: " + status);

        Intent broadcastIntent = new Intent();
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

}

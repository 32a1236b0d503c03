/*
 * Loads, expands and saves playlists on a background worker thread and reports each outcome as a
 * broadcast. Load, expand and save intents are queued and handled one at a time in onHandleIntent.
 * A cancel intent is acted on at once in onStartCommand on the main thread: it sets a shared
 * volatile flag and cancels the current serializer or builder while the worker may still be using
 * them. Each phase records a PlaylistStatus both in a field and in private SharedPreferences,
 * which the static helpers read. An expand can lead straight into a save when its intent asks for
 * one.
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

/**
 * Only one intent is handled at a time on the worker thread; the volatile fields below are also
 * read and written from the main thread by onStartCommand and onDestroy.
 */
public class Radio56217_PlaylistManager extends IntentService {

    // Intent actions
    static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.LOAD";
    /**
     * Needs EXTRA_PLAYLIST plus the four string-array resource ids; EXTRA_FILENAME and
     * EXTRA_SAVE_AFTER_EXPANDING are optional and ask for a save afterwards.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.EXPAND";
    /**
     * Needs EXTRA_PLAYLIST and a non-empty EXTRA_FILENAME.
     */
    static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.CANCEL";

    // Broadcast actions
    static final String BROADCAST_SAVED = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the loaded playlist and the filename it came from.
     */
    static final String BROADCAST_LOADED = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading ends without a playlist; the status extra lets a receiver tell STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    static final String BROADCAST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name plus the filename or playlist id when one is known.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.ERROR";

    // Extra fields
    static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    /**
     * Given in milliseconds; a load without it uses 86400000 ms, which is 24 hours.
     */
    static final String EXTRA_MAX_AGE = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Set only by a cancel intent and never reset, so later intents handled by the same instance
     * are also treated as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so it always refers to the most recent serializer.
     */
    private volatile PlaylistSerializer playlistSerializer;
    /**
     * Replaced by each expand; kept in a field so a cancel or onDestroy can reach a build that is
     * under way.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio56217_PlaylistManager() {
        super("Radio56217_PlaylistManager");
    }

    /*========================================================*/
    /* Lifecycle methods                                      */
    /*========================================================*/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread before the intent is queued, which is the only way a cancel can
     * reach work that is already blocking the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            String logMessage = "onStartCommand() - action: " + action;

            // The serializer is cancelled by setting its state field directly, while the builder
            // has its own cancel method. stopSelf() then asks the service to stop, which leads to
            // onDestroy.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistSerializer != null) {
                    playlistSerializer.state = CancelState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The serializer is marked cancelled only when the status is not SAVING, so a save that is
        // under way is left to finish.
        if (status != PlaylistStatus.SAVING  &&  playlistSerializer != null) {
            if (playlistSerializer.isRunning()  ||  playlistSerializer.isPending()) {
                playlistSerializer.state = CancelState.CANCELLED;
            }
        }
        // The builder, by contrast, is cancelled whenever it is pending or running.
        if (playlistBuilder != null  &&  (playlistBuilder.isPending()  ||  playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /*========================================================*/
    /* Handles queued intents on the worker thread            */
    /*========================================================*/

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String logMessage = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the freshness limit is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null  &&  ! "".equals(filename)) {
                    logMessage = "handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + cancelled;

                    Playlist playlist = loadSavedPlaylist(filename, maxAge);
                    // A cancel from any of the three sources outweighs a successful read; the
                    // loaded playlist is dropped and CANCELLED_LOADING is reported.
                    if (cancelled  ||  (playlistSerializer != null  &&  playlistSerializer.isCancelled())  ||  (playlistBuilder != null  &&  playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // The status is not changed here; it stays FRESH, as loadSavedPlaylist set
                        // it.
                        broadcastLoaded(filename, playlist);
                    } else {
                        // At this point the status is whatever loadSavedPlaylist left: STALE,
                        // NOT_FOUND or ERROR_LOADING, or FRESH if readPlaylist returned null.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist latestPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (latestPlaylist != null) {
                    final String playlistId = latestPlaylist.getId();
                    // Missing resource ids default to 0 and are passed unchanged to getStringArray
                    // in buildPlaylist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces saveAfterExpanding to false. A null filename does
                    // not; it reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename)) ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    logMessage = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

                    // Blocks the worker thread until the builder finishes or is cancelled.
                    Playlist expandedPlaylist = buildPlaylist(latestPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

                    // The builder's flag is checked first. A cancel that arrives before the
                    // builder exists is handled inside buildPlaylist.
                    if (playlistBuilder != null  &&  playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist is broadcast before any save, so listeners receive
                        // it even if the save later fails. savePlaylist then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (! cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a playlist there is no id to report, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING before the work starts also keeps onDestroy from cancelling the
                // serializer during this save.
                setStatus(PlaylistStatus.SAVING);

                // A missing playlist or filename is reported by savePlaylist as ERROR_SAVING.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /*========================================================*/
    /* Status methods                                         */
    /*========================================================*/

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, so a broadcast sent right after this call reports the new
        // status.
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously and blocks, which is acceptable because setStatus
                // is only called from code reached through onHandleIntent on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted value rather than the field, so it reflects the last status written by
     * any instance, even after the service has been destroyed. It returns UNKNOWN when nothing has
     * been stored yet. A stored string must be the name of a PlaylistStatus constant, because
     * valueOf does not accept any other value.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus activityStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null  &&  sharedPrefs.contains("STATUS")) {
            activityStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            String logMessage = "got Status from prefs: " + activityStatus;
        }
        return activityStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving. For example, with EXPANDING
     * stored, isExpanding, isLoading and isSaving all return true; with LOADING stored, only
     * isLoading does.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
    }

    /*========================================================*/
    /* Broadcaster                                            */
    /*========================================================*/

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        String logMessage = "broadcastLoaded(), status: " + status;

        // A null playlist sends nothing, so no LOADED broadcast ever arrives without a playlist.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)
    {
        String logMessage = "broadcastNotLoaded(), status: " + status;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The saved broadcast carries only the filename, not the playlist.
     */
    private void broadcastSaved(String filename)
    {
        String logMessage = "broadcastSaved(), status: " + status;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        String logMessage = "broadcastExpanded(), status: " + status;

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            // The id is also sent as its own extra, so a receiver can match it without reading the
            // whole playlist.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        String logMessage = "broadcastError(), status: " + status;

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells the receiver which phase failed, for example CANCELLED_LOADING or
        // ERROR_SAVING; the optional extras are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /*==============================================================================================
        Playlist methods
    ==============================================================================================*/

    private Playlist loadSavedPlaylist(final String filename, final long maxAge)
    {
        String logMessage = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
        Playlist savedPlaylist = null;

        final String filenameShort = filename;  // for debugging

        String msg = "Checking for playlist: " + filenameShort;

        // A new serializer is made for each load and stored in the field, so a cancel arriving
        // during the load can mark it.
        playlistSerializer = new PlaylistSerializer();
        if (playlistSerializer != null) {
            try {
                // The time is taken before loading, so the reading time is not counted in the age.
                long now = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                if (! playlistSerializer.isCancelled()  &&  ! playlistSerializer.hasFailed()) {
                    logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;

                    // Age is measured from the timestamp stored with the playlist. For example,
                    // with maxAge 86400000 and a playlist saved 3600000 ms ago, age 3600000 is
                    // within the limit and counts as fresh. A playlist saved two days ago (age
                    // 172800000) is STALE and is never read. A timestamp in the future gives a
                    // negative age, which is rejected when maxAge is positive.
                    long age = now - playlistSerializer.timestamp;
                    // A non-positive max age accepts any saved playlist
                    if (maxAge <= 0  ||  (age >= 0  &&  age <= maxAge)) {
                        // The playlist body is read only after the freshness check passes.
                        savedPlaylist = playlistSerializer.readPlaylist(this);
                        logMessage = "playlist ID = " + (savedPlaylist != null ? savedPlaylist.getId() : null);
                        msg = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filenameShort;
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        msg = "Playlist deemed stale, age: " + age + "ms, rejected: " + filenameShort;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistSerializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filenameShort);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return savedPlaylist;
    }

    /**
     * Returns null when cancelled before starting or when resources are unavailable; otherwise it
     * returns whatever the builder produces.
     */
    private Playlist buildPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        // A cancel that arrived before expansion began is reported here, before any builder or
        // resource work, and the caller does not send it again.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // The builder is stored in the field before build() runs, so onStartCommand and
                // onDestroy can cancel it mid-build.
                playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                if (playlistBuilder != null) {
                    // Each of the four resource ids must name a string array; the arrays are
                    // passed together to addTracks.
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // The title, options and mode are copied from the incoming playlist, and the
                    // tracks come only from the resource arrays.
                    expandedPlaylist = playlistBuilder
                            .setTitle(playlist.getTitle())
                            .setOptions(playlist.getOptions())
                            .setPlaylistMode(playlist.getPlaylistMode())
                            .setOptions(playlist.getOptions())
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();

                    String logMessage = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
                    logMessage = "mPlaylistBuilder ID = " + playlistBuilder.getId();
                    logMessage = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = "
                            + playlist.getActivityClassName();
                }
            }
        }
        return expandedPlaylist;
    }

    private void savePlaylist(Playlist playlist, final String filename)
    {
        String logMessage = "savePlaylist(), filename: " + filename;
        logMessage = "playlist: " + playlist;

        // Any missing input is reported as ERROR_SAVING; the filename is put into the error
        // broadcast only when it is non-null.
        if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            String msg = "Saving playlist to: \"" + filename + "\"";
            // Replaces any serializer left over from an earlier load, so a later cancel acts on
            // this save.
            playlistSerializer = new PlaylistSerializer(playlist);
            logMessage = "playlist ID = " + playlist.getId();
            logMessage = "mPlaylistSerializer ID = " + playlistSerializer.id;

            if (playlistSerializer == null) {
                return;
            }

            try {
                // The save is synchronous; SAVED is set and broadcast only after it returns
                // without an exception.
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

package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; this is why the shared fields are volatile
 * and cancellation only sets flags.
 */
public class Radio56213_PlaylistManager extends IntentService {

    // Preferences file holding the manager status
    private static final String PLAYLIST_MANAGER_PREF_NAME =
        "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Read status of PlaylistManager FSM
     *
     * @param context context
     * @return PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Status is stored by enum name, so renaming or removing a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException for a status saved under the old name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {

            if(prefs.contains(PREF_STATUS)) {
                // The default passed to getString only applies when the key is missing, which
                // contains has already ruled out.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Check if PlaylistManager is expanding
     * @param context context
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = Radio56213_PlaylistManager.readStatus(context);
        isExpanding = status == PlaylistStatus.EXPANDING;
        return isExpanding;
    }

    /**
     * Check if PlaylistManager is loading or expanding
     * @param context context
     * @return true if loading or expanding, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = Radio56213_PlaylistManager.readStatus(context);
        isLoadingOrExpanding = status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }

    /**
     * Check if PlaylistManager is saving or expanding
     * @param context context
     * @return true if saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = Radio56213_PlaylistManager.readStatus(context);
        isSavingOrExpanding = status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;

        return isSavingOrExpanding;
    }
    /**
     * <p>
     * Constructor.
     * </p>
     */
    public Radio56213_PlaylistManager() {
        super("Radio56213_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish so that a half-written file is not left behind;
        // only loading is cancelled on destroy.
        if(status != PlaylistStatus.SAVING) {

            // If the serializer is busy, ask it to stop
            if(mPlaylistSerializer != null &&
                    (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
                mPlaylistSerializer.state = CancelState.CANCELLED;
            }
        }

        // If the builder is busy, ask it to stop
        if(mPlaylistBuilder != null &&
                (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                // Checked by onHandleIntent once the current intent is handled
                mCancelled = true;

                // Ask the serializer to cancel serialization
                if(mPlaylistSerializer != null) {
	                mPlaylistSerializer.state = CancelState.CANCELLED;
                }

                // Ask the builder to cancel building
                if(mPlaylistBuilder != null) {
	                mPlaylistBuilder.cancel();
                }

                // kill ourselves
                stopSelf();

            }
        }

        // Cancel must act here on the main thread, because an intent queued for onHandleIntent
        // would only run after the current load, expand or save had finished.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                updateStatus(PlaylistStatus.LOADING);

                // Load the extras, use defaults if not in Intent extras
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // Error, without valid filename
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename);
                } else {

                    // loadSavedPlaylist replaces mPlaylistSerializer, so the cancel check below
                    // sees the serializer of this load and not one from an earlier intent.
                    Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);

                    // If cancelled meanwhile, ignore the results
                    if(mCancelled ||
                            (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) ||
                            (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename);
                    } else {
                        // A null playlist with no cancellation means the file was missing, stale
                        // or unreadable; the status set inside loadSavedPlaylist is what
                        // broadcastNotLoaded reports.
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                updateStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = null;

                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;


                // Error, without a playlist to expand
                if(playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null);
                } else {

                    playlistId = playlist.getId();

                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    saveAfterExpanding = (!"".equals(filename))  &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (mCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                    } else if (playlist != null) {

                        // Expand the playlist from the resource arrays
                        Resources res = getResources();
                        if (res != null) {
                            mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if (mPlaylistBuilder != null) {

                                // An extra of 0 is not a valid resource id, so getStringArray
                                // throws Resources.NotFoundException; callers must supply all four
                                // array ids.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Build the expanded playlist
                                expandedPlaylist = mPlaylistBuilder
                                        .setName(playlist.getId())
                                        .setCurrentIndex(playlist.getCurrentIndex())
                                        .addTracks(playlist.getTracks())
                                        .setPlaylistMode(playlist.getPlaylistMode())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The builder may have been cancelled while building
                    if(mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist, playlistId, filename);
                        // Expanded is broadcast before saving, so listeners get the playlist even
                        // if the save that follows fails.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!mCancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                updateStatus(PlaylistStatus.SAVING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here: onStartCommand handles cancel
            }
        }

    }

    /**
     * Load a previously saved Playlist from the given file, if it is not
     * older than maxAgeMillis (no limit when maxAgeMillis is not positive).
     *
     * @return Playlist filled with track information, or null
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {

        Playlist p = null;
        // A new serializer is made for each load, so a CANCELLED state from an earlier operation
        // does not carry over.
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {

                // Load a serialized playlist from file
                final long startMillis = System.currentTimeMillis();

                mPlaylistSerializer.load(this, filename);
                // Make sure file of right type to hold
                // serialized playlist was located and opened ok
                if(!(mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed())) {

                    // timestamp comes from the file header read by load; a negative age means
                    // the file claims to have been saved in the future, and it is treated as
                    // stale.
                    final long ageMillis = startMillis - mPlaylistSerializer.timestamp;

                    // Load only if there is no age limit or the file is within it
                    if (maxAgeMillis <= 0 || (!(ageMillis < 0 || ageMillis > maxAgeMillis))) {
                        p = mPlaylistSerializer.readPlaylist(this);
                        // FRESH is set even when readPlaylist returns null, so the caller also has
                        // to check the returned playlist.
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (mPlaylistSerializer.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {

                // A missing file is an expected result reported as NOT_FOUND, not as an error, so
                // a caller can build the playlist instead.
                Log.w(TAG, "File not found, VAVAVOOM: " + filename);
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {

                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;

    }

    /**
     * Save playlist to file with given filename
     *
     * @param playlist Playlist to save
     * @param filename String filename to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Make sure we were called correctly
        if (playlist != null && filename != null && !"".equals(filename)) {

            // The status is set to SAVING again because EXPAND also calls this method, and
            // onDestroy uses SAVING to avoid cancelling the write.
            updateStatus(PlaylistStatus.SAVING);

            mPlaylistSerializer = new PlaylistSerializer(playlist);

            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                // saveTo the Playlist instance to persistent storage
                mPlaylistSerializer.save(this, filename);

                updateStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Any rejected argument or IOException ends up here; a null filename is left out of the
        // error broadcast.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    /**
     * Store the status in memory and in the shared preferences.
     *
     * @param status new status
     */
    private void updateStatus(PlaylistStatus status) {

        // The in-memory copy is what the broadcasts report; the preferences copy lets the static
        // readers see the state from other components.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {

                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Tell listeners playlist was saved by sending a broadcast event.
     */
    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        // Broadcast an event saying the playlist has has been saved
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);


        sendBroadcast(intent);
    }

    /**
     * Tell listeners playlist has been loaded by sending a broadcast event.
     *
     * @param playlist loaded from file
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();

        if (playlist != null) {
            // Broadcast an event saying the playlist has been loaded
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);


            sendBroadcast(intent);
        }
    }

    /**
     * Tell listeners the playlist has been expanded
     *
     * @param expandedPlaylist expanded playlist
     */
    private void broadcastExpanded(Playlist expandedPlaylist, String playlistId,
                                   String filename) {

        Intent intent = new Intent();

        if (expandedPlaylist != null) {

            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
            // The id is taken from the expanded playlist and the playlistId and filename arguments
            // are not used; receivers cannot read a filename from this broadcast.
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

            sendBroadcast(intent);
        }
    }

    /**
     * Tell listeners playlist is not available by sending a broadcast event.
     */
    private void broadcastNotLoaded(String filename) {

        Intent intent = new Intent();

        // Broadcast an event saying the playlist is not available
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries the reason, for example NOT_FOUND or STALE, as set by the preceding
        // updateStatus call.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * Tell listeners something has gone wrong by sending a broadcast event.
     *
     * @param filename file concerned (may be null)
     */
    private void broadcastError(String filename) {
        broadcastError(filename, null);
    }

    /**
     * Tell listeners something has gone wrong by sending a broadcast event.
     *
     * @param filename file concerned (may be null)
     * @param playlistId id of the playlist concerned (may be null)
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        // Broadcast an event saying something went wrong
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status has to be updated before any error broadcast, since its current name is what
        // receivers read.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    private static final String TAG = "PlaylistManager";

    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.ERROR";

    private static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // flag set to true when a cancel action is received
    private volatile boolean mCancelled;

    // Current status, mirrored in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Class that serialized the playlist to and from a file
    private volatile PlaylistSerializer mPlaylistSerializer;

    // Class that builds the playlist from raw arrays
    private volatile PlaylistBuilder mPlaylistBuilder;

}

/*
 * Runs playlist load, save and expand requests on the IntentService worker thread and reports each
 * outcome as a broadcast Intent. onHandleIntent picks a path by action. A load reads a file
 * through a PlaylistSerializer and rejects it if it is older than a maximum age. An expand feeds
 * four string-array resources into a PlaylistBuilder and may then save the result, and a save
 * writes a Parcelable playlist to a file. A cancel is caught in onStartCommand on the main thread
 * so it can flag the worker's current serializer or builder mid-request. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, where the static helpers read it.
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
 * An {@link IntentService} that loads, expands and saves a playlist using {@link PlaylistSerializer}
 * and {@link PlaylistBuilder}.
 */
public class Radio56223_PlaylistManager extends IntentService {

    /**
     * Created on the worker thread for each request but read on the main thread by onStartCommand
     * and onDestroy to cancel it, so volatile makes the newest instance visible there.
     */
    private volatile PlaylistSerializer mPlaylistSerializer;
    private volatile PlaylistBuilder mPlaylistBuilder;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int; it is the maximum age a
     * load uses when EXTRA_MAX_AGE is absent.
     */
    private static final long DAY_IN_MILLISECS =
            24	* 60 * 60	* 1000;	// 24 hrs * 60 min * 60 sec * 1000 millisecs

    private static final String ACTION_EXPAND =
            "com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
            "com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.CANCEL";

    /**
     * EXTRA_FILENAME and EXTRA_PLAYLIST are read from incoming requests and also put into outgoing
     * broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    private static final String EXTRA_MAX_AGE =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each names a string-array resource id for an expand request; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * EXTRA_PLAYLIST_ID and EXTRA_STATUS are only written, into outgoing broadcasts, never read
     * from requests.
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the status that setStatus also persists; onDestroy checks it and the
     * not-loaded and error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a cancel action, and nothing in this class clears it, so it stays
     * set for the life of this service instance.
     */
    private volatile boolean cancelled;

    public Radio56223_PlaylistManager() {
        super("Radio56223_PlaylistManager");
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
     * reach a request that onHandleIntent is still working on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            String action = intent.getAction();

            String text = "onStartCommand() - action: " + action;

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (mPlaylistSerializer != null) {
                    mPlaylistSerializer.state = CancelState.CANCELLED;
                }
                if (mPlaylistBuilder != null) {
                    mPlaylistBuilder.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any serializer or
                // builder still pending or running.
                stopSelf();
            }
        }
        // Every intent, the cancel included, is still handed to the superclass and queued;
        // onHandleIntent then does nothing with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A serializer is left alone while the status is SAVING, so a save in progress is allowed
        // to finish while a load is stopped.
        if (status != PlaylistStatus.SAVING &&
                mPlaylistSerializer != null &&
                (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
            mPlaylistSerializer.state = CancelState.CANCELLED;
        }

        if (mPlaylistBuilder != null &&
                (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
            mPlaylistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            String text = "onHandleIntent() - action: " + action;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long expiryTime = intent.getLongExtra(EXTRA_MAX_AGE, DAY_IN_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = handleLoading(filename, expiryTime);
                    // A loaded playlist counts only if neither the cancel flag, the serializer nor
                    // the builder reports cancellation; otherwise CANCELLED_LOADING is sent even
                    // when a playlist came back.
                    if (!cancelled && (mPlaylistSerializer == null || !mPlaylistSerializer.isCancelled()) &&
                            (mPlaylistBuilder == null || !mPlaylistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status sent with this broadcast gives the reason: STALE,
                            // NOT_FOUND, ERROR_LOADING, or FRESH when the fresh file yielded no
                            // playlist.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty filename; no file access is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist itself checks for a null playlist or filename and reports
                // ERROR_SAVING.
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                if (playlist != null) {
                    final String playlistId = playlist.getId();
                    final String filename;
                    final boolean saveAfterExpanding;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveAfterExpanding can be true with no
                    // filename. savePlaylist then reports ERROR_SAVING rather than saving.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    } else {
                        saveAfterExpanding = false;
                    }
                    playlist = handleExpanding(playlist, filesResId, titlesResId, descriptionsResId,
                            trackTypesResId, filename);
                    // The builder's cancel flag is checked first, so a cancelled build is reported
                    // as cancelled whatever it returned.
                    if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(playlist);
                        // The EXPANDED broadcast goes out before saving; the save then sends its
                        // own SAVED or error broadcast and replaces the status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist extra was supplied, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * These helpers read the persisted status, so any context can query it; the value stays in
     * preferences after the service stops, until the next setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null whenever the file is cancelled, failed, stale, missing or unreadable, leaving
     * the reason in the status.
     */
    private Playlist loadSavedPlaylist(String filename, long expiryTime) {

        String text = "loadSavedPlaylist: \"" + filename + "\", " + expiryTime;

        Playlist playlist = null;
        text = "Checking for playlist: " + filename;
        mPlaylistSerializer = new PlaylistSerializer();
        if (mPlaylistSerializer != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                mPlaylistSerializer.load(this, filename);
                if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
                    if (mPlaylistSerializer.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    text = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;
                    // With the default expiry of 86,400,000 ms, a file saved 25 hours earlier has
                    // age 90,000,000 and is rejected as STALE; a negative age, from a timestamp
                    // later than now, is rejected too.
                    long age = now - mPlaylistSerializer.timestamp;
                    // A non-positive expiry time accepts a saved playlist of any age
                    if (expiryTime > 0 && (age < 0 || age > expiryTime)) {
                        text = "Playlist deemed stale, age: " + age + "ms, rejected: " + filename;
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // The playlist is read only once the timestamp passes, and FRESH is set
                        // even if readPlaylist returns null.
                        playlist = mPlaylistSerializer.readPlaylist(this);
                        text = "playlist ID = " + (playlist != null ? playlist.getId() : null);
                        text = "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename;
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error here: the status becomes NOT_FOUND and the caller
                // sends a not-loaded broadcast.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException while
     * writing, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        String text = "savePlaylist(), filename: " + filename;
        text = "playlist: " + playlist;

        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path calls this after setting EXPANDED; SAVING
            // also keeps onDestroy from cancelling the write.
            setStatus(PlaylistStatus.SAVING);
            text = "Saving playlist to: \"" + filename + "\"";

            // Replaces any earlier serializer in the field, so a cancel now targets this save.
            mPlaylistSerializer = new PlaylistSerializer(playlist);

            text = "playlist ID = " + playlist.getId();
            text = "mPlaylistSerializer ID = " + mPlaylistSerializer.id;

            if (mPlaylistSerializer == null) {
                return;
            }
            try {
                mPlaylistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error tail below, which only failures reach.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Wrapper around loadSavedPlaylist that adds no steps of its own.
     */
    private Playlist handleLoading(String filename, long expiryTime) {

        String text = "handleLoading: \"" + filename + "\", " + expiryTime +
                ", mCancelled: " + cancelled;

        Playlist playlist = null;

        playlist = loadSavedPlaylist(filename, expiryTime);

        return playlist;
    }

    /**
     * Each resource id, including the default 0, must name an existing string-array resource,
     * since getStringArray throws for an unknown id.
     */
    private Playlist handleExpanding(Playlist playlist, int filesResId, int titlesResId,
                                     int descriptionsResId, int trackTypesResId, String filename) {

        String text = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

        // A cancel that arrives before the build starts ends the request here, and an error is
        // broadcast here too. The caller then sees the builder as null or uncancelled with a null
        // result, but skips ERROR_EXPANDING as cancelled is set.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.getId());
            return null;
        }

        Playlist expandedPlaylist = null;
        if (playlist != null) {

            Resources resources = getResources();
            if (resources != null) {

                // A new builder is made for each request and kept in the field so onStartCommand
                // can cancel it during build; it takes the input playlist's id and activity class
                // name.
                mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                if (mPlaylistBuilder != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(
                            descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Copies the current index, title and playlist mode from the input and adds
                    // tracks from the four resource arrays; build may return null, which the
                    // caller reports as an error.
                    expandedPlaylist = mPlaylistBuilder
                            .setCurrentIndex(playlist.getCurrentIndex())
                            .setTitle(playlist.getTitle())
                            .setCurrentIndex(playlist.getCurrentIndex())
                            .setPlaylistMode(playlist.getPlaylistMode())
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();

                    text = "playlist ID = " + playlist.getId() + ", activityClassName = " +
                            playlist.getActivityClassName();
                    text = "mPlaylistBuilder ID = " + mPlaylistBuilder.getId();
                    text = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) +
                            ", activityClassName = " + playlist.getActivityClassName();
                }
            }
        }


        return expandedPlaylist;
    }

    /**
     * Sends nothing when the playlist is null.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        String text = "broadcastLoaded(), status: " + status;
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Unlike the loaded broadcast, this one carries the status name so receivers can tell why
     * nothing was loaded.
     */
    private void broadcastNotLoaded(String filename) {
        String text = "broadcastNotLoaded(), status: " + status;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * The id is also sent as its own extra, so receivers can match the result to a request without
     * unparcelling the playlist.
     */
    private void broadcastExpanded(Playlist expandedPlaylist) {
        String text = "broadcastExpanded(), status: " + status;
        if (expandedPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        String text = "broadcastSaved(), status: " + status;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    /**
     * Filename and id are each added only when non-null, so receivers must allow for either extra
     * to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        String text = "broadcastError(), status: " + status;
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    // Reads the last status persisted by setStatus()
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                ctxt.getSharedPreferences("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String statusVal = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusVal);
            String text = "got Status from prefs: " + status;
        }
        return status;
    }

    /**
     * The field is set first, then the name is written with commit, which writes synchronously, so
     * a getStatus call made right after this returns already sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

}

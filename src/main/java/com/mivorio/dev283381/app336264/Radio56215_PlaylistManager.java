/*
 * Runs playlist work on a background queue, driven by LOAD, EXPAND, SAVE and CANCEL intents:
 * loading a saved playlist and checking its age, building a full playlist from string-array
 * resources, and writing a playlist to a file. Each request calls setStatus at its steps, and that
 * status is persisted in shared preferences so other components can poll it through the static
 * getters. Results and failures go out as broadcasts carrying the playlist, filename, playlist id
 * or status name. A CANCEL intent is handled at once on the main thread: it flags the shared
 * serializer and builder that the worker thread checks between steps.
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

public class Radio56215_PlaylistManager extends IntentService {

    //region Static keys/values etc.
    private static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56215.PlaylistManager";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is passed as the default of getLongExtra, so a LOAD
     * intent with no max-age extra treats playlists older than that as stale.
     */
    private static final int DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
    //endregion Static keys/values etc.

    //region Static utility methods
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the status that setStatus last committed, so the result can come from another
        // component or from an earlier run of the service.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string does not name a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        // EXPANDING counts as loading, and isSaving counts it as saving too, because an expand
        // request may save once it has built the playlist.
        return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
    }
    //endregion Static utility methods

    //region Instance variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so onStartCommand and onDestroy act only on the most recent
     * serializer.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;
    //endregion Instance variables

    //region ctor etc.
    public Radio56215_PlaylistManager() {
        super("Radio56215_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while a
        // queued load or expand is still running on the worker thread.
        if ( intent != null) {
            final String action0 = intent.getAction();
            if ("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.CANCEL".equals(action0)) {
                cancelled = true;
                if ( playlistSerializer != null) {
                    // Only sets the serializer's state field; whether a load or save already under
                    // way stops depends on PlaylistSerializer checking it.
                    playlistSerializer.state = CancelState.CANCELLED;
                }
                if ( playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }

    @Override
    public void onDestroy() {
        // A serializer that is saving is left alone, so destroying the service does not cancel a
        // save; a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING && playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
            playlistSerializer.state = CancelState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    //endregion ctor etc.

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Set on an error or cancel path so a single error broadcast, carrying the filename,
            // goes out at the end of the LOAD branch.
            boolean cancelledOrError = false;

            if ( "com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                if ( filename != null && !"".equals(filename)) {
                    // Returns null when the file is missing, stale, unreadable or the load was
                    // cancelled; the reason is left in status.
                    final Playlist playlist = loadSavedPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked three ways: the service flag, the serializer and the
                    // builder. Any one of them reports the load as CANCELLED_LOADING instead of
                    // broadcasting a result.
                    if (!cancelled && ( !( playlistSerializer != null && playlistSerializer.isCancelled()) && !( playlistBuilder != null && playlistBuilder.isCancelled()))) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        }
                        else {
                            // The NOT_LOADED broadcast carries the current status name, so
                            // receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
                            broadcastNotLoaded(filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        cancelledOrError = true;
                    }
                }
                else {
                    // A null or empty filename is never passed to the serializer; the error
                    // broadcast then carries whatever filename was given, possibly null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    cancelledOrError = true;
                }
                if (cancelledOrError) {
                    broadcastError(filename, null);
                }
            }
            else if ( "com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

                if ( playlist != null) {
                    final String playlistId = playlist.getId();
                    // An absent resource id extra gives 0, and getStringArray rejects 0 with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");
                    // Only an empty string blocks saving here. A null filename still allows it,
                    // and handleSaving then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist expandedPlaylist;
                    if ( cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // This path already broadcasts the error, so the final branch below tests
                        // !cancelled to avoid sending a second one.
                        broadcastError(null, playlist.getId());
                        expandedPlaylist = null;
                    }
                    else if ( playlist != null) {
                        Resources r = getResources();
                        if ( r != null) {
                            playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
                            if ( playlistBuilder != null) {
                                final String[] playlistFiles = r.getStringArray(filesResId);
                                final String[] playlistTitles = r.getStringArray(titlesResId);
                                final String[] playlistDescriptions = r.getStringArray(descriptionsResId);
                                final String[] playlistTypes = r.getStringArray(trackTypesResId);
                                // The title, description, image and options are copied from the
                                // incoming playlist; the track lists come from four parallel
                                // string arrays read from resources.
                                expandedPlaylist = playlistBuilder.setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setImage(playlist.getImage())
                                        .setOptions(playlist.getOptions()).addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // The builder's cancel flag is checked before the result, so a cancel that
                    // arrives during build is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist.
                    if ( playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if ( expandedPlaylist != null) {
                        // Status becomes EXPANDED and the playlist is broadcast before any save
                        // starts, so receivers get the playlist even if the save then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // handleSaving moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            handleSaving(expandedPlaylist, filename);
                        }
                    }
                    else if ( !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( "com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
                final String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");
                 // Input checks are left to handleSaving, which reports a null playlist or a
                 // missing filename as ERROR_SAVING.
                 handleSaving(playlist, filename);
            }
            else if ( "com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing (cancelled in onStartCommand())
            }
        }
    }

    //region Saving, loading and broadcasting methods
    private Playlist loadSavedPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new serializer is stored in the field so onStartCommand and onDestroy can cancel this
        // load.
        playlistSerializer = new PlaylistSerializer();
        if ( playlistSerializer != null) {
            try {
                // The time is read before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long timestamp = System.currentTimeMillis();
                playlistSerializer.load(this, filename);
                if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
                    // Example: with the default maximum of 86,400,000 ms, a playlist saved
                    // 172,800,000 ms ago is STALE and not read. A saved timestamp later than now
                    // gives a negative age, which is also STALE.
                    final long ageMillis = timestamp - playlistSerializer.timestamp;
                    // A non-positive maximum age accepts playlists of any age
                    if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is read only once its age is accepted; FRESH is set after
                        // reading.
                        playlist = playlistSerializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistSerializer.hasFailed()) {
                    // If the load was cancelled, neither branch runs, so status stays LOADING and
                    // onHandleIntent reports the cancel.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from ERROR_LOADING, so a NOT_LOADED broadcast can show
                // that no file has been saved yet.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handleSaving(Playlist playlist, String filename) {
        boolean cancelledOrError = false;
        // Null or empty input never reaches the serializer.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the serializer in the field lets onDestroy see it, and its status != SAVING
            // test then leaves this save running.
            playlistSerializer = new PlaylistSerializer(playlist);
            if ( playlistSerializer == null) { return; }

            try {
                playlistSerializer.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast follows the status change, so a receiver that polls
                // getStatus on receipt sees SAVED.
                broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                cancelledOrError = true;
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            cancelledOrError = true;
        }
        if (cancelledOrError) {
            // The error broadcast carries the status name, either ERROR_SAVING or one set earlier,
            // plus the filename when it is not null.
            broadcastError(filename, null);
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        // Sends nothing for a null playlist; onHandleIntent calls this only with a non-null one.
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
            // The id is also sent as its own extra, so receivers can match the result to a request
            // without unparcelling the playlist.
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name sent is whatever the failing path last set, such as ERROR_EXPANDING or
        // CANCELLED_LOADING.
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null) {
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null) {
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so broadcasts built on this thread see the new value even
        // before the preference write finishes.
        this.status = status;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously and blocks the worker thread, so the static getters
                // in other components see the new status as soon as the following broadcast
                // arrives.
                editor.commit();
            }
        }
    }
    //endregion
}

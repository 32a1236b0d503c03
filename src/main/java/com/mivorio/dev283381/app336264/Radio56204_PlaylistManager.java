/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A load intent reads a saved file through
 * PlaylistSerializer and checks its age. An expand intent turns an unbuilt Playlist plus four
 * string-array resources into a full playlist through PlaylistBuilder, and may then save it. A
 * save intent writes a given Playlist. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so the static isLoading, isExpanding and isSaving helpers can read
 * progress from outside the service. A cancel intent acts at once on the main thread by flagging
 * and cancelling the current serializer and builder, which the worker checks before it broadcasts.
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
 * PlaylistManager is responsible for loading, expanding and storing playlists asynchronously.
 */
public class Radio56204_PlaylistManager extends IntentService {
    /**
     * Extra keys shared by incoming request intents and outgoing broadcasts; EXTRA_STATUS carries
     * a PlaylistStatus name and the four *_RES_ID extras carry string-array resource ids.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Request actions: ACTION_CANCEL is acted on in onStartCommand, the other three in
     * onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions receivers must filter on; every broadcast sent here also carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.ERROR";
    /**
     * Preferences file and key under which setStatus persists the status name, read back by
     * getStoredStatus.
     */
    private static final String PLAYLIST_PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56204.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * These fields are written on the worker thread and read or changed on the main thread by
     * onStartCommand and onDestroy, so volatile makes each write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistSerializer serializer;
    private volatile PlaylistBuilder builder;
    /**
     * Set only by the cancel action and never cleared here, so it stays true for every later
     * intent this service instance handles.
     */
    private volatile boolean cancelled;

    public Radio56204_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Radio56204_PlaylistManager");
    }

    /**
     * Reads the persisted status, not the field, so any component with a ContextWrapper can ask
     * even when no service instance exists; EXPANDING counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStoredStatus(context);
        return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStoredStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, because an expand request may go on to save its result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = getStoredStatus(context);
        return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
    }

    // Reads the last status stored by setStatus().
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            String pstr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact PlaylistStatus constant name, otherwise valueOf
            // throws IllegalArgumentException.
            currentStatus = PlaylistStatus.valueOf(pstr);
        }
        return currentStatus;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stop the PlaylistBuilder and PlaylistSerializer, if they're
        // running. Don't interrupt a PlaylistSerializer that is saving.
        if ((status != PlaylistStatus.SAVING) && (serializer != null) && (serializer.isPending() || serializer.isRunning())) {
            // The state field is set directly, the same step the cancel action uses.
            serializer.state = CancelState.CANCELLED;
        }

        // The builder is cancelled whatever the current status is.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours; a value of zero or less turns off the
                // age check in loadSavedPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    final Playlist playlist = loadSavedPlaylist(filename, maxAge);

                    // Don't send the playlist back if loading, serializing or
                    // building the expanded list was cancelled.
                    if (!cancelled && !((serializer != null) && serializer.isCancelled()) && !((builder != null) && builder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // The status sent here is whatever loadSavedPlaylist left, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // was loaded.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        // Cancellation overrides the status set during loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unbuiltPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                
                String playlistId = null;
                if (unbuiltPlaylist != null) {
                    playlistId = unbuiltPlaylist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still passes here and
                    // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean continueToSave = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    Playlist expandedPlaylist = null;
                    
                    // A cancel that arrived before this intent was reached skips building
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unbuiltPlaylist.getId());
                    } else if (unbuiltPlaylist != null) {
        
                        final Resources r = getResources();
                        if (r != null) {
                            // Kept in the field so the cancel action and onDestroy can reach it
                            // while build runs.
                            builder = new PlaylistBuilder(unbuiltPlaylist.getId(), unbuiltPlaylist.getActivityClassName());
                            if (builder != null) {
                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                final String[] unbuiltFiles = r.getStringArray(filesResId);
                                final String[] unbuiltTitles = r.getStringArray(titlesResId);
                                final String[] unbuiltDescriptions = r.getStringArray(descriptionsResId);
                                final String[] unbuiltTrackTypes = r.getStringArray(trackTypesResId);
                                    
                                expandedPlaylist = builder
                                    .setTitle(unbuiltPlaylist.getTitle())
                                    .setPlaylistMode(unbuiltPlaylist.getPlaylistMode())
                                    .setRepeatMode(unbuiltPlaylist.getRepeatMode())
                                    .setAutoPlay(unbuiltPlaylist.getAutoPlay())
                                    .addTracks(unbuiltFiles, unbuiltTitles, unbuiltDescriptions, unbuiltTrackTypes)
                                    .build();
                            }
                        }
                    }

                    // Builder cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((builder != null) && (builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The expanded playlist is broadcast before saving, so receivers get it
                        // without waiting for the write; saving then moves the status to SAVING
                        // and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastExpanded(expandedPlaylist);
                        if (continueToSave) {
                            savePlaylist(expandedPlaylist, filename);
                        } 
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist extra, so playlistId is still null and the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);  
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before any check; savePlaylist sets it again or replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
         }
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy with an
        // earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = CancelState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }           
                // Stopping the service leads to onDestroy, which cancels again.
                stopSelf();
            }
         }
        // The superclass queues every intent, cancel included; onHandleIntent has no branch for
        // ACTION_CANCEL, so the queued cancel does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads playlist from the named existing file, except if older than maxAge.
    private Playlist loadSavedPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        // Stored in the field so the cancel action and onDestroy can mark it cancelled during
        // load.
        serializer = new PlaylistSerializer();
        if (serializer != null) {
            try {
                // Taken before load, so the time spent reading the file does not add to the age.
                final long currentTime = System.currentTimeMillis();
                serializer.load(this, filename);
                if (serializer.isCancelled() || serializer.hasFailed()) {
                    // Cancelled or failed, nothing to load
                    if (!serializer.isCancelled()) {
                        // A cancelled load leaves the status as LOADING; onHandleIntent then sets
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // serializer.timestamp is only used after load returned without being
                    // cancelled or failed.
                    long age = (currentTime - serializer.timestamp);
                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // e.g. now 100000000, timestamp 10000000, maxAge 86400000 gives age 90000000,
                    // so STALE and no playlist.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // Couldn't read the saved playlist.
                e.printStackTrace();
                // The playlist stays null, so onHandleIntent broadcasts not-loaded with this
                // status.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Saves previously assembled playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets cancel reach this serializer, while the SAVING status keeps
            // onDestroy from cancelling it.
            serializer = new PlaylistSerializer(playlist);
            if (serializer != null) {
                try {
                    serializer.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Saves the current playlists status, maintains state across app destruction/creation.
    private void setStatus(PlaylistStatus currentStatus) {
        // The field is updated first, so broadcasts built right after this call read the new
        // status.
        status = currentStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, currentStatus.name());
                // commit writes synchronously, so getStoredStatus in another component sees the
                // new value once this returns; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    // Sends a broadcast with the loaded playlist.
    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The whole playlist is parcelled along with the filename, so receivers can match the
            // result to their load request.
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    // Sends a broadcast telling that no playlist could be loaded.
    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadSavedPlaylist set, explaining the failure.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    // Sends a broadcast with the expanded playlist.
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PLAYLIST, playlist);
            // The id is added separately so receivers can match the result to the expand request
            // the same way error broadcasts identify it.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
            sendBroadcast(intent);
        }
    }

    // Sends a broadcast telling that the playlist was saved.
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename is sent, since the sender already holds the playlist.
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }
    
    // Sends a broadcast to notify clients of Errors and cancellations.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers which operation failed and whether it was cancelled or an
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers find the extra absent rather than null.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

}

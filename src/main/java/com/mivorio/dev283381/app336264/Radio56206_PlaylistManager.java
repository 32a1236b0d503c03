/*
 * Runs playlist jobs one at a time on a background worker thread, taking load, expand and save
 * requests as intents and reporting each outcome as a broadcast. Loading reads a file through a
 * serializer and keeps it only if its timestamp is within a maximum age. Expanding fills a
 * playlist's tracks from string-array resources through a builder and can then save it; saving
 * writes a playlist through a new serializer. Every step records a status both in a volatile field
 * and in private shared preferences, so other components can query progress through the static
 * helpers. A CANCEL intent is caught in onStartCommand on the main thread, where it raises the
 * cancelled flag, cancels the current serializer and builder and stops the service; the handlers
 * check these flags after their work and broadcast an error instead of a result.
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

public class Radio56206_PlaylistManager extends IntentService
{
    //######################################################
    //### Member Variables
    //######################################################
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save; it is read from the main thread in onStartCommand and
     * onDestroy while the worker thread uses it, hence volatile.
     */
    private volatile PlaylistSerializer serializer;
    /**
     * Last value passed to setStatus; broadcastNotLoaded and broadcastError copy its name into the
     * STATUS extra, and onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set when an expand starts building, so a cancel on the main thread can reach the builder
     * that is in use.
     */
    private volatile PlaylistBuilder builder;

    //######################################################
    //### Constructors
    //######################################################
    public Radio56206_PlaylistManager()
    {
        // The name given to the superclass names the worker thread.
        super("Radio56206_PlaylistManager");
    }

    //######################################################
    //### Standard Methods
    //######################################################
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Unless the last status is SAVING, a pending or running serializer is marked cancelled; a
        // save in progress is left to finish writing.
        if ((status != PlaylistStatus.SAVING) &&
                (serializer != null) &&
                (serializer.isPending() || serializer.isRunning()))
        {
            serializer.state = CancelState.CANCELLED;
        }

        // The builder is cancelled whatever the status, so an unfinished expansion is abandoned
        // when the service goes away.
        if (builder != null)
        {
            if (builder.isPending() || builder.isRunning())
            {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    //######################################################
    //### On Intent Received
    //######################################################
    @Override
    protected void onHandleIntent(final Intent theIntent)
    {
        // The service can be handed a null intent, which is ignored.
        if (theIntent != null)
        {
            final String action = theIntent.getAction();

            // Any other action, CANCEL included, does no work here; CANCEL has already taken
            // effect in onStartCommand before it was queued.
            if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.LOAD".equals(action))
            {
                // 86400000 ms is 24 hours, the age limit used when the intent has no MAX_AGE
                // extra.
                handleLoading(
                        theIntent,
                        86400000L);
            }
            else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.EXPAND".equals(action))
            {
                handleExpanding(theIntent);
            }
            else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.SAVE".equals(action))
            {
                handleSaving(theIntent);
            }
            else if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.CANCEL".equals(action))
            {
                // NOP
            }
        }
    }

    private void handleLoading(
            final Intent theIntent,
            final long theMaxPlaylistAgeInMillisecs)
    {
        // LOADING is stored before the extras are checked, so isLoadingOrExpanding reports true at
        // once, until a later status replaces it.
        setStatus(PlaylistStatus.LOADING);

        final String itsFilename =
                theIntent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");

        // A limit of zero or less turns off the staleness check in loadPlaylist.
        final long itsMaxPlaylistAgeInMillisecs =
                theIntent.getLongExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        theMaxPlaylistAgeInMillisecs);

        // A null or empty filename skips loading and ends in ERROR_LOADING; broadcastError leaves
        // out a null filename but passes an empty one.
        if ((itsFilename != null) && (!"".equals(itsFilename)))
        {
            // A null result with no cancellation leads to broadcastNotLoaded, whose STATUS extra
            // then tells why: STALE, NOT_FOUND, ERROR_LOADING, or FRESH if the serializer returned
            // no playlist.
            final Playlist itsLoadedPlaylist = loadPlaylist(
                    itsFilename,
                    itsMaxPlaylistAgeInMillisecs);

            // was it cancelled while we were loading it?
            if ((cancelled) ||
                (serializer != null && serializer.isCancelled()) ||
                (builder != null && builder.isCancelled()))
            {
                // The cancel check comes after the load, so a cancelled load has still read its
                // file; its result is dropped and CANCELLED_LOADING replaces whatever loadPlaylist
                // set.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(itsFilename, null);
            }
            // did we successfully load the playlist?
            else if (itsLoadedPlaylist != null)
            {
                // broadcast loaded it's playlist
                broadcastLoaded(itsLoadedPlaylist, itsFilename);
            }
            // did not successfully load the playlist
            else
            {
                // broadcast did not load playlist
                broadcastNotLoaded(itsFilename);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(itsFilename, null);
        }
    }

    private void handleExpanding(final Intent theIntent)
    {
        // EXPANDING is stored first so isExpanding and isSavingOrExpanding report it while the
        // resources are read and built.
        setStatus(PlaylistStatus.EXPANDING);

        Playlist itsEmptyPlaylist = theIntent.getParcelableExtra(
                "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

        if (itsEmptyPlaylist != null)
        {
            final String itsPlaylistId = itsEmptyPlaylist.getId();

            // Each resource ID defaults to 0 when its extra is missing; getStringArray rejects 0
            // with Resources.NotFoundException, since no resource has that ID.
            final int itsStreamFilesResId = theIntent.getIntExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", 0);

            final int itsStreamTitlesResId = theIntent.getIntExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", 0);

            final int itsStreamDescriptionsResId = theIntent.getIntExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

            final int itsStreamTrackTypesResId = theIntent.getIntExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            String itSaveFilename = theIntent.getStringExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");

            // Saving afterwards needs SAVE_AFTER_EXPANDING set to true and a filename that is not
            // empty; a null filename still passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            final boolean itsSaveAfterExpanding = (!"".equals(itSaveFilename) &&
                    theIntent.getBooleanExtra(
                            "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));

            Playlist itsExpandedPlaylist = null;

            // was it cancelled before we started expanding it?
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, itsEmptyPlaylist.getId());
            }
            else if (itsEmptyPlaylist != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field rather than a local so onStartCommand and onDestroy can
                    // cancel it while addTracks or build runs.
                    builder = new PlaylistBuilder(
                            itsEmptyPlaylist.getId(),
                            itsEmptyPlaylist.getActivityClassName());

                    if (builder != null)
                    {
                        String[] itsStreamFiles =
                                res.getStringArray(itsStreamFilesResId);

                        String[] itsStreamTitles =
                                res.getStringArray(itsStreamTitlesResId);

                        String[] itsStreamDescriptions =
                                res.getStringArray(itsStreamDescriptionsResId);

                        String[] itsStreamTrackTypes =
                                res.getStringArray(itsStreamTrackTypesResId);

                        // Tracks come from four parallel arrays, one entry per track, and the
                        // playlist name is set to its ID.
                        itsExpandedPlaylist = builder
                                .setName(itsEmptyPlaylist.getId())
                                .setOptions(itsEmptyPlaylist.getOptions())
                                .setOptions(itsEmptyPlaylist.getOptions())
                                .setOptions(itsEmptyPlaylist.getOptions())
                                .addTracks(itsStreamFiles,
                                        itsStreamTitles,
                                        itsStreamDescriptions,
                                        itsStreamTrackTypes)
                                .build();
                    }
                }
            }

            // was it cancelled while we were expanding it?
            if ((builder != null && builder.isCancelled()))
            {
                // A cancel that arrives during the build is seen through the builder's own flag
                // and wins over any playlist it returned.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, itsPlaylistId);
            }
            // did we successfully expand the playlist?
            else if (itsExpandedPlaylist != null)
            {
                // EXPANDED is stored and broadcast before the optional save, so listeners get the
                // playlist even if saving then fails; savePlaylist moves the status on to SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                broadcastExpanded(itsExpandedPlaylist);

                if (itsSaveAfterExpanding)
                {
                    savePlaylist(itsExpandedPlaylist, itSaveFilename);
                }
            }
            // did not successfully expand the playlist
            else if (!cancelled)
            {
                // The cancelled test stops a second error broadcast after the early cancel branch
                // has already sent one.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, itsPlaylistId);
            }
        }
        else
        {
            // Without a playlist extra there is no ID to report, so the error carries neither a
            // filename nor a playlist ID.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void handleSaving(final Intent theIntent)
    {
        setStatus(PlaylistStatus.SAVING);

        // Missing extras arrive as null and are rejected inside savePlaylist.
        savePlaylist(
                (Playlist)theIntent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST"),
                theIntent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME"));
    }

    //######################################################
    //### Loading
    //######################################################
    private Playlist loadPlaylist(
            final String theFilename,
            final long theMaxPlaylistAgeInMillisecs)
    {
        // Stays null unless the file loads without cancellation or failure and passes the age
        // check.
        Playlist itsPlaylist = null;

        // A new serializer for each load, stored in the field so a cancel can mark it while load
        // runs.
        serializer = new PlaylistSerializer();
        if (serializer != null)
        {
            try
            {
                // The clock is read before load, so time spent reading the file does not count
                // toward the playlist's age.
                final long CURRENT_TIME = System.currentTimeMillis();
                serializer.load(this, theFilename);
                if (serializer.isCancelled() || serializer.hasFailed())
                {
                    // loading cancelled or failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: with the 86400000 ms limit, a file stamped 3600000 ms before
                    // CURRENT_TIME has age 3600000 and is FRESH; a stamp 90000000 ms back, or any
                    // stamp after CURRENT_TIME (negative age), is STALE.
                    final long itsPlaylistAgeInMillisecs =
                            ((CURRENT_TIME - serializer.timestamp));

                    // playlist is never stale (max age <= 0)
                    // or hasn't expired ...
                    if (theMaxPlaylistAgeInMillisecs <= 0L
                                ||
                            (
                                // ... is not in the future *AND* hasn't expired
                                (itsPlaylistAgeInMillisecs >= 0L) &&
                                (itsPlaylistAgeInMillisecs <=
                                        theMaxPlaylistAgeInMillisecs)
                            )
                        )
                    {
                        itsPlaylist = serializer.readPlaylist(this);

                        // FRESH is stored after readPlaylist whatever it returns, so a null
                        // playlist can still leave this status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    // ... is otherwise *STALE*, don't use it
                    else
                    {
                        // it's too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own NOT_FOUND status, apart from other I/O errors, which
                // become ERROR_LOADING.
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + theFilename);

                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return itsPlaylist;
    }

    //######################################################
    //### Save Playlist
    //######################################################
    private void savePlaylist(
            final Playlist thePlaylist,
            final String theFilename)
    {
        // A null playlist or a null or empty filename fails before any serializer is made, with
        // the filename passed on as given.
        if ((thePlaylist == null) ||
            (theFilename == null) ||
            ("".equals(theFilename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(theFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, and with status SAVING set just above, onDestroy leaves this
        // serializer running.
        serializer = new PlaylistSerializer(thePlaylist);

        if (serializer == null)
        {
            return;
        }
        else
        {
            try
            {
                serializer.save(this, theFilename);
                // Only this path returns early; an IOException falls through to the ERROR_SAVING
                // broadcast below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(theFilename);
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(theFilename, null);
    }

    //######################################################
    //### Broadcast Playlist
    //######################################################
    private void broadcastLoaded(
            final Playlist thePlaylist,
            final String theFilename)
    {
        // A null playlist sends nothing, so listeners get no loaded broadcast for it.
        if (thePlaylist != null)
        {
            final Intent itsIntent = new Intent();
            itsIntent.setAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            itsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", thePlaylist);
            itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", theFilename);
            sendBroadcast(itsIntent);
        }
    }

    private void broadcastNotLoaded(final String theFilename)
    {
        final Intent itsIntent = new Intent();
        itsIntent.setAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        itsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name gives receivers the reason the playlist was not loaded.
        itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
        itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", theFilename);
        sendBroadcast(itsIntent);
    }

    private void broadcastSaved(final String theFilename)
    {
        final Intent itsIntent = new Intent();
        itsIntent.setAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_SAVED");
        itsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", theFilename);
        sendBroadcast(itsIntent);
    }

    private void broadcastError(
            final String theFilename,
            final String thePlaylistId)
    {
        final Intent itsIntent = new Intent();
        itsIntent.setAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.ERROR");
        itsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
        // Extras are added only when present, so receivers can test for a key rather than for a
        // null value.
        if (theFilename != null)
        {
            itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", theFilename);
        }

        if (thePlaylistId != null)
        {
            itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", thePlaylistId);
        }

        sendBroadcast(itsIntent);
    }

    private void broadcastExpanded(final Playlist theExpandedPlaylist)
    {
        if (theExpandedPlaylist != null)
        {
            final Intent itsIntent = new Intent();
            itsIntent.setAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            itsIntent.addCategory(Intent.CATEGORY_DEFAULT);
            itsIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", theExpandedPlaylist);
            // The ID is sent alongside the playlist so receivers can match the result to their
            // request, as the error broadcast does with PLAYLIST_ID.
            itsIntent.putExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID",
                    theExpandedPlaylist.getId());
            sendBroadcast(itsIntent);
        }
    }

    //######################################################
    //### Lifecycle Wrappers
    //######################################################
    @Override
    public int onStartCommand(
            final Intent theIntent,
            final int theFlags,
            final int theStartId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (theIntent != null)
        {
            final String action = theIntent.getAction();

            if ("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.CANCEL".equals(action))
            {
                // Stays set for the life of this instance and is checked by handleLoading and
                // handleExpanding.
                cancelled = true;

                if (serializer != null)
                {
                    serializer.state = CancelState.CANCELLED;
                }

                if (builder != null)
                {
                    builder.cancel();
                }

                // no need to wait for any remaining intents
                stopSelf();
            }
        }
        
        // The CANCEL intent is still passed on and queued, and reaches onHandleIntent as a no-op
        // if it runs at all.
        return super.onStartCommand(theIntent, theFlags, theStartId);
    }
    
    //######################################################
    //### Status
    //######################################################
    private void setStatus(final PlaylistStatus theStatus)
    {
        // The field serves this instance; the preference lets code without a reference to the
        // service read the status.
        status = theStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev283381.app336264.Radio56206.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(
                        "STATUS",
                        theStatus.name());

                // commit writes at once and blocks, so a getStatus call right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the field, as callers hold only a context; it is UNKNOWN
     * if nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper theContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = theContext.getSharedPreferences(
                "com.mivorio.dev283381.app336264.Radio56206.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                // The stored string is always an enum name written by setStatus, so valueOf maps
                // it back to its constant.
                status = PlaylistStatus.valueOf(prefs.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * True while a load or expand is under way, judged from the last stored status only.
     */
    static boolean isLoadingOrExpanding(ContextWrapper theContext)
    {
        PlaylistStatus status = getStatus(theContext);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * True only while the last stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper theContext)
     {
         PlaylistStatus status = getStatus(theContext);
         return (status == PlaylistStatus.EXPANDING);
     }

     /**
      * True while a save or an expand is under way, judged from the last stored status.
      */
     static boolean isSavingOrExpanding(ContextWrapper theContext)
     {
         PlaylistStatus status = getStatus(theContext);
         return ((status == PlaylistStatus.SAVING) ||
                 (status == PlaylistStatus.EXPANDING));
     }
}

/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker thread,
 * while cancel requests are handled at once on the main thread. Each request records its progress
 * through setStatus, which stores the status name in shared preferences so that other components
 * can poll it through the static helpers. Results go out as broadcasts: loaded, not loaded,
 * expanded, saved, or an error that carries the current status. The builder and serializer fields
 * are replaced for each request and are also read from the main thread by onStartCommand and
 * onDestroy, which is why they and the cancel flag are volatile.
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

public class Radio56225_PlaylistManager  extends IntentService {

  /**
   * Also mirrored into shared preferences by setStatus, and read by broadcastError, so every error
   * path sets the status before it broadcasts.
   */
  private volatile PlaylistStatus   status            = PlaylistStatus.UNKNOWN;
  private volatile PlaylistBuilder  builder;
  private volatile PlaylistSerializer serializer;
  /**
   * Set by a CANCEL request and never cleared in this class, so any LOAD or EXPAND that runs later
   * in the same service instance is reported as cancelled.
   */
  private volatile boolean          cancelled;

  public Radio56225_PlaylistManager() {
    // The name given to IntentService is used to name its worker thread.
    super( "Radio56225_PlaylistManager" );
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // cancel unfinished work, but let a running save complete
    if (status != PlaylistStatus.SAVING) {
      if (serializer != null && (serializer.isRunning() || serializer.isPending())) {
        serializer.state = CancelState.CANCELLED;
      }
    }
    // A builder that is still running or pending is cancelled whatever the current status is.
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  /*
   * Handle intents on non-UI thread.
   */
  @Override
  protected void onHandleIntent( final Intent intent ) {
    String action = null;
    if (intent != null) {
      Playlist playlist = null;
      Playlist expandedPlaylist = null;
      // These stay 0 unless an EXPAND request supplies the resource-ID extras.
      int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;

      action = intent.getAction();

      if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.LOAD".equals( action )) {
        setStatus( PlaylistStatus.LOADING );
        // get the filename and the max age from the intent
        // and load the playlist object from the saved file
        String filename = intent.getStringExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME" );
        // The default maximum age is 86400000 ms, which is 24 hours.
        long maxAge = intent.getLongExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
        // A missing or empty filename fails before any serializer is created, so the error
        // broadcast carries ERROR_LOADING.
        if (filename == null || "".equals( filename )) {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        } else {
          playlist = loadSavedPlaylist( filename, maxAge );
          // Cancellation is checked before failure, so a load that was cancelled and also failed
          // is reported as cancelled.
          if (cancelled
            || (serializer != null && serializer.isCancelled())
            || (builder != null && builder.isCancelled())) {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          } else if (serializer != null && serializer.hasFailed()) {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( filename, null );
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent bcast = new Intent();
                bcast.setAction( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                bcast.addCategory( Intent.CATEGORY_DEFAULT );
                bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist );
                bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( bcast );
              }
            } else {
              Intent bcast = new Intent();
              bcast.setAction( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
              bcast.addCategory( Intent.CATEGORY_DEFAULT );
              bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name() );
              bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename );
              sendBroadcast( bcast );
            }
          }
        }
      } else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.EXPAND".equals( action )) {
        setStatus( PlaylistStatus.EXPANDING );
        boolean saveAfterExpanding = false;
        // get the flag and the filename from the intent
        // and create a new playlist object from the source-playlist's resource-IDs
        playlist = intent.getParcelableExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST" );
        if (playlist != null) {
          String srcPlaylistId     = playlist.getId(); // get the Id of the playlist passed in
          filesResId         = intent.getIntExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",        0 );
          titlesResId        = intent.getIntExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID",       0 );
          descriptionsResId  = intent.getIntExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          trackTypesResId    = intent.getIntExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0 );
          String filename    = intent.getStringExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME" );
          // A null filename makes the "" test pass, so the flag can be true with no filename;
          // savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = (!"".equals( filename ) && intent.getBooleanExtra(
            "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ));
          // Checked before any resources are read, so a cancel that arrived earlier skips the
          // build entirely.
          if (cancelled) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlist.getId() );
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // get the string-array-resources containing all the data
              builder = new PlaylistBuilder( playlist.getId(), playlist.getActivityClassName() );
              if (builder != null) {
                String[] files        = resources.getStringArray( filesResId );
                String[] titles       = resources.getStringArray( titlesResId );
                String[] descriptions = resources.getStringArray( descriptionsResId );
                String[] trackTypes   = resources.getStringArray( trackTypesResId );
                // build the expanded playlist from the source playlist and the resource arrays
                expandedPlaylist = builder
                  .setName( playlist.getId() )
                  .setType( playlist.getType() )
                  .setImage( playlist.getImage() )
                  .setTrackCount( playlist.size() )
                  .addTracks( files, titles, descriptions, trackTypes )
                  .build();
              }
            }
          }
          // A builder that was cancelled wins over any playlist it returned, so no partial
          // expansion is broadcast.
          if ((builder != null && builder.isCancelled())) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, srcPlaylistId );
          } else if (expandedPlaylist != null) {
            // broadcast the expanded playlist
            setStatus( PlaylistStatus.EXPANDED );
            if (expandedPlaylist != null) {
              Intent bcast = new Intent();
              bcast.setAction( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
              bcast.addCategory( Intent.CATEGORY_DEFAULT );
              bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", expandedPlaylist );
              bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId() );
              sendBroadcast( bcast );
            }
            // The save runs only after the expanded broadcast has gone out, and it moves the
            // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist( expandedPlaylist, filename );
            }
          } else if (!cancelled) {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, srcPlaylistId );
          }
        } else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
      } else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.SAVE".equals( action )) {
        // The status is set to SAVING before the extras are read, so onDestroy leaves any
        // serializer running during this request alone.
        setStatus( PlaylistStatus.SAVING );
        Playlist playlistToSave = intent.getParcelableExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST" );
        String filename = intent.getStringExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME" );
        savePlaylist( playlistToSave, filename );
      } else if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.CANCEL".equals( action )) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand( final Intent intent, final int flags, final int startId ) {
    if (intent != null) {
      String action = intent.getAction();
      // This runs on the main thread as soon as the intent arrives, ahead of requests already
      // queued, and it flags both the current builder and the current serializer. The intent is
      // still passed to super, so it is queued as well, but onHandleIntent does nothing for
      // CANCEL.
      if ("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.CANCEL".equals( action )) {
        cancelled = true;
        if (serializer != null) {
          serializer.state = CancelState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand( intent, flags, startId );
  }

  // PRIVATE HELPER METHODS

  private Playlist loadSavedPlaylist( final String filename, final long maxAgeMillis ) {
    // Returns the stored playlist only when the load neither failed nor was cancelled and the file
    // is within maxAgeMillis. Otherwise it returns null, with the reason in status or in the
    // serializer's own flags.
    Playlist playlist = null;
    // attempt to initialize a new PlaylistSerializer for loading the given filename
    serializer = new PlaylistSerializer();
    if (serializer != null) {
      try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // measured age.
        final long now = System.currentTimeMillis();
        serializer.load( this, filename );
        if (!serializer.hasFailed() && !serializer.isCancelled()) {
          // age of the saved playlist
          final long loadedPlaylistTimestamp = now - serializer.timestamp;
          // reject the playlist if it is older than the max age
          if (maxAgeMillis > 0 && (loadedPlaylistTimestamp < 0 || loadedPlaylistTimestamp > maxAgeMillis)) {
            setStatus( PlaylistStatus.STALE );
          } else {
            // return loaded playlist
            playlist = serializer.readPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
          }
        }
      } catch (final FileNotFoundException fnf) {
// This is caught before IOException because FileNotFoundException is a subclass of it, so a
// missing file reports NOT_FOUND and not ERROR_LOADING.
Log.w( "PlaylistManager", "File not found, VAVAVOOM: " + filename );
        setStatus( PlaylistStatus.NOT_FOUND );
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return playlist;
  }

  /**
   * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it writes the file
   * through a new serializer and broadcasts PLAYLIST_SAVED on success, or an error if the write
   * throws IOException.
   */
  private void savePlaylist( final Playlist playlist, final String filename ) {
    if (playlist == null || filename == null || "".equals( filename )) {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    } else {
      setStatus( PlaylistStatus.SAVING );
      // Replacing the field means onDestroy and CANCEL see this serializer and not the one used
      // for an earlier load.
      serializer = new PlaylistSerializer( playlist );
      try {
        if (serializer == null) {
          return;
        }
        serializer.save( this, filename );
        setStatus( PlaylistStatus.SAVED );
        Intent bcast = new Intent();
        bcast.setAction( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        bcast.addCategory( Intent.CATEGORY_DEFAULT );
        bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename );
        sendBroadcast( bcast );
      } catch (final IOException ioe) {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
      }
    }
  }

  // STATUS METHODS

  private void setStatus( final PlaylistStatus status ) {
    // commit() writes synchronously, so the status read back through getStatus from another
    // component is current once this method returns; mode 0 is Context.MODE_PRIVATE.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager", 0 );
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString( "STATUS", status.name() );
        edit.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet, for example before the first request runs.
   */
  static PlaylistStatus getStatus( ContextWrapper cw ) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager", 0 );
    if (prefs != null && prefs.contains( "STATUS" )) {
      status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ));
    }
    return status;
  }

  /**
   * Reads the status field, so callers must call setStatus first. Filename and playlist ID are
   * added only when they are non-null.
   */
  private void broadcastError( String filename, String playlistId ) {
    Intent bcast = new Intent();
    bcast.setAction( "com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.ERROR" );
    bcast.addCategory( Intent.CATEGORY_DEFAULT );
    bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name() );
    if (filename != null) {
      bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename );
    }
    if (playlistId != null) {
      bcast.putExtra( "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", playlistId );
    }
    sendBroadcast( bcast );
  }

  static boolean isExpanding( ContextWrapper cw ) {
    return getStatus( cw ) == PlaylistStatus.EXPANDING;
  }

  /**
   * These checks read the stored status, so they see only the most recent step; a SAVE that
   * follows an EXPAND moves the status from EXPANDING to SAVING.
   */
  static boolean isLoadingOrExpanding( ContextWrapper cw ) {
    PlaylistStatus status = getStatus( cw );
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding( ContextWrapper cw ) {
    PlaylistStatus status = getStatus( cw );
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
}

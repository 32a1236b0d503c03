/*
 * Runs playlist jobs as an IntentService: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a fuller playlist from an incoming one plus string-array resources and can then save it,
 * and SAVE writes a playlist to a file. Intents are handled one at a time on the service's worker
 * thread, and their outcomes are announced by broadcasts whose action names the result. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving queries can report progress to other components. A CANCEL
 * intent is caught in onStartCommand on the main thread, ahead of the queue, and stops the current
 * serializer or builder through the shared volatile fields.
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

public class Radio56199_PlaylistManager extends IntentService {
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false, so once a CANCEL arrives it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The serializer of the current load or save, kept in a field so onStartCommand and onDestroy
	 * can mark it cancelled from another thread; each load and each save replaces it.
	 */
	private volatile PlaylistSerializer serializer;
	/**
	 * The builder of the most recent expand, kept for cancellation the same way; it is not cleared
	 * when an expand ends.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Mirrors the last value written by setStatus; broadcastError reads it, so it must be set
	 * before that broadcast is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	public Radio56199_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Radio56199_PlaylistManager");
	}
	 /**
	  * Returns the saved playlist only when it loads without failure or cancellation and is young
	  * enough; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
	  * ERROR_LOADING. On cancellation it sets no status, so status stays as the caller left it.
	  */
	 private Playlist loadPlaylist(String filename, long maxAgeMillis)
	 {
	     Playlist loadedPlaylist = null;
	     final String FNFE = "File not found, VAVAVOOM: " + filename;

	     serializer = new PlaylistSerializer();
	     if ( serializer != null ) {
	         // FileNotFoundException is a subclass of IOException, so its catch must come first
	         // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
	         try {
	             // The time is taken before loading, so a slow read does not add to the measured
	             // age.
	             long now = System.currentTimeMillis();
	             serializer.load(Radio56199_PlaylistManager.this, filename);
	             if ( !serializer.isCancelled() && !serializer.hasFailed() ) {
	                 // For example, with the default maximum of 86400000 ms and a playlist saved
	                 // 25 hours ago, age is 90000000, which exceeds the limit, so the playlist is
	                 // STALE and not read; a timestamp in the future gives a negative age and is
	                 // also STALE.
	                 long age = now - serializer.timestamp;
	                 // a non-positive max age accepts a saved playlist of any age
	                 if (maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis) ) {
	                     setStatus(PlaylistStatus.STALE);
	                 }
	                 else {
	                     // readPlaylist is reached only on this branch, so a stale file is never
	                     // parsed.
	                     loadedPlaylist = serializer.readPlaylist(Radio56199_PlaylistManager.this);
	                     setStatus(PlaylistStatus.FRESH);
	                 }
	            }
	            else if ( !serializer.isCancelled() ) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	         }
	         catch (FileNotFoundException fnfe) {
	             Log.w("PlaylistManager", FNFE);
	             setStatus(PlaylistStatus.NOT_FOUND);
	         }
	         catch (IOException ioe) {
	             ioe.printStackTrace();
	             setStatus(PlaylistStatus.ERROR_LOADING);
	         }
	     }
	     return(loadedPlaylist);
	 }
	 /**
	  * Reads the status that setStatus last committed, or UNKNOWN when none was stored; valueOf
	  * turns the stored enum name back into a constant, so the stored string must be one of
	  * PlaylistStatus's names, and the preferences file name must match the one in setStatus.
	  */
	 static PlaylistStatus getStoredStatus(ContextWrapper context)
	 {
	     PlaylistStatus Status = PlaylistStatus.UNKNOWN;
	     SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager", Context.MODE_PRIVATE);
	     if ( sharedPrefs != null ) {
	         if ( sharedPrefs.contains("STATUS") ) {
	             Status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	         }
	     }
	     return(Status);
	 }

	 private void savePlaylist(Playlist playlist, String filename)
	 {
	     boolean saved = false;
	     // No playlist, or a null or empty filename, skips the save and falls through to the
	     // ERROR_SAVING branch below.
	     if ( playlist != null && filename != null && !"".equals(filename) ) {
	         setStatus(PlaylistStatus.SAVING);

	         serializer = new PlaylistSerializer(playlist);
	         if ( serializer == null ) return;
	         try {
	             serializer.save(Radio56199_PlaylistManager.this, filename);        
	             saved = true;
	             // A failing save throws before SAVED is set or broadcast, leaving saved false.
	             setStatus(PlaylistStatus.SAVED);
	             broadcastSaved(filename);
	         }
	         catch (IOException e) {
	             e.printStackTrace();
	         }
	     }
	     // Covers both rejected input and an IOException from save; the error broadcast carries
	     // the filename, which may be null.
	     if ( !saved ) {
	         setStatus(PlaylistStatus.ERROR_SAVING);
	         broadcastError(filename, null);
	     }
	 }
	 /**
	  * Writes the status to memory and to preferences; commit writes synchronously on this worker
	  * thread, so a static query made after this returns sees the new value.
	  */
	 private void setStatus(PlaylistStatus newStatus)
	 {
	     status = newStatus;
	     SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager", Context.MODE_PRIVATE);
	     if ( sharedPrefs != null ) {
	         SharedPreferences.Editor editor = sharedPrefs.edit();
	         if ( editor != null ) {
	             editor.putString("STATUS", status.name());
	             editor.commit();
	         }
	     }
	     return;
	 }
	 /**
	  * Sends the generic error broadcast with the current status name as its reason, so callers
	  * set the failure status first; filename and playlistId are added only when non-null.
	  */
	 private void broadcastError(String filename, String playlistId)
	 {
	     Intent errorBroadcast = new Intent();
	     errorBroadcast.setAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.ERROR");
	     errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	     errorBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
	     if ( filename != null ) errorBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
	     if ( playlistId != null ) errorBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	     sendBroadcast(errorBroadcast);
	 }
	 private void broadcastSaved(String filename)
	 {
	     Intent savedBroadcast = new Intent();
	     savedBroadcast.setAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_SAVED");
	     savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	     savedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
	     sendBroadcast(savedBroadcast);
	 }
	 /**
	  * A null playlist sends nothing; otherwise the whole playlist travels in the intent as a
	  * Parcelable extra.
	  */
	 private void broadcastLoaded(Playlist playlist, String filename)
	 {
	     if ( playlist != null ) {
	         Intent loadedBroadcast = new Intent();
	         loadedBroadcast.setAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_LOADED");
	         loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	         loadedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
	         loadedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
	         sendBroadcast(loadedBroadcast);
	     }
	 }
	 /**
	  * Used when a load ends without a playlist; status tells the receiver why, for example STALE
	  * or NOT_FOUND.
	  */
	 private void broadcastNotLoaded(PlaylistStatus status, String filename)
	 {
	     Intent notLoadedBroadcast = new Intent();
	     notLoadedBroadcast.setAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	     notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	     notLoadedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS", status.name());
	     notLoadedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", filename);
	     sendBroadcast(notLoadedBroadcast);
	 }
	 /**
	  * Sends the built playlist together with its id, so receivers can match it against the EXPAND
	  * request.
	  */
	 private void broadcastExpanded(Playlist playlist)
	 {
	     if ( playlist != null ) {
	         Intent expandedBroadcast = new Intent();
	         expandedBroadcast.setAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	         expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
	         expandedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
	         expandedBroadcast.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	         sendBroadcast(expandedBroadcast);
	     }
	 }

	 static boolean isExpanding(ContextWrapper context)
	 {
	     return(getStoredStatus(context) == PlaylistStatus.EXPANDING);
	 }
	 /**
	  * EXPANDING counts as loading too, so an expand in progress reports true here.
	  */
	 static boolean isLoading(ContextWrapper context)
	 {
	     PlaylistStatus status = getStoredStatus(context);
	     return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	 }
	 /**
	  * EXPANDING also counts as saving.
	  */
	 static boolean isSaving(ContextWrapper context)
	 {
	     PlaylistStatus status = getStoredStatus(context);
	     return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	 }

	 @Override
	 public void onCreate() {
	     super.onCreate();
	 }

	 @Override
	 public void onDestroy() {
	     // A save in progress is left to finish; only a serializer running while the status is not
	     // SAVING is marked cancelled, while the builder is cancelled whatever the status.
	     if ( status != PlaylistStatus.SAVING && serializer != null && (serializer.isRunning() || serializer.isPending()) ) {
	         serializer.state = CancelState.CANCELLED;
	     }
	     if ( playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()) ) playlistBuilder.cancel();
	     super.onDestroy();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent) {    
	     if ( intent != null ) {
	         boolean saveAfterExpanding;
	         final String CA = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	         final String maxAgeTag = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	         final String fre = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";


	         final String action = intent.getAction();
	         if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.LOAD".equals(action)) {
	             setStatus(PlaylistStatus.LOADING);
	             final String filename = intent.getStringExtra(CA);
	             // Without the extra, the maximum age is 86400000 ms, which is 24 hours.
	             final long maxAgeMillis = intent.getLongExtra(maxAgeTag, 86400000L);

	             Playlist loadedPlaylist = null;

	             // A missing or empty filename fails at once without creating a serializer.
	             if ( filename == null || "".equals(filename) ) {
	                 setStatus(PlaylistStatus.ERROR_LOADING);
	                 broadcastError(filename, null);
	             }
	             else {
	                 loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
	                 // Any of the three cancel signals, the flag, the serializer or the builder,
	                 // replaces the load result with CANCELLED_LOADING and an error broadcast.
	                 if ( !cancelled && (serializer == null || !serializer.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()) ) {
	                     if ( loadedPlaylist != null ) {
	                         broadcastLoaded(loadedPlaylist, filename);
	                     }
	                     else {
	                         // status here is what loadPlaylist left: STALE, NOT_FOUND or
	                         // ERROR_LOADING.
	                         broadcastNotLoaded(status, filename);
	                     }
	                     
	                 }
	                 else {
	                     setStatus(PlaylistStatus.CANCELLED_LOADING);
	                     broadcastError(filename, null);
	                 } 
	             }
	         }
	         else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.EXPAND".equals(action)) {
	             setStatus(PlaylistStatus.EXPANDING);
	             Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");

	             Playlist expandedPlaylist = null;
	             if ( playlist != null ) {
	                 final String playlistId = playlist.getId();
	                 // The four resource ids default to 0 when absent; each must name a
	                 // string-array resource, since getStringArray is called on all of them.
	                 int filesResId = intent.getIntExtra(fre, 0);
	                 int namesResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", 0);
	                 int descriptionsResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                 int trackTypesResId = intent.getIntExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                 final String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");
	                 // A save after expanding needs a non-empty filename and the
	                 // SAVE_AFTER_EXPANDING flag. A null filename passes this check, but
	                 // savePlaylist then rejects it and reports ERROR_SAVING.
	                 saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	                 // A cancel that arrived before this point skips building; expandedPlaylist
	                 // stays null and, since cancelled is true, the ERROR_EXPANDING branch below
	                 // is skipped.
	                 if ( cancelled ) {
	                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                     broadcastError(null, playlist.getId());
	                 }
	                 else if (playlist != null) {
	                     Resources res = getResources();
	                     if (res != null) {
	                         playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

	                         if ( playlistBuilder != null ) {
	                             String files[] = res.getStringArray(filesResId); 
	                             String fileNames[] = res.getStringArray(namesResId);
	                             String descriptions[] = res.getStringArray(descriptionsResId);
	                             String trackTypes[] = res.getStringArray(trackTypesResId);
	                             // setValues is called three times in a row, and addTracks adds
	                             // the resource arrays after that; keep the order unless
	                             // PlaylistBuilder is changed to match.
	                             expandedPlaylist = playlistBuilder.setFiles(playlist.getFiles()).
	                                     setValues(playlist.getTitles()).
	                                     setValues(playlist.getDescriptions()).
	                                     setValues(playlist.getTrackTypes()).
	                                     addTracks(files, fileNames, descriptions, trackTypes).build();
	                         }
	                     }
	                 }
	                 // A builder cancelled from onStartCommand or onDestroy takes precedence over
	                 // any playlist it returned.
	                 if ( playlistBuilder != null && playlistBuilder.isCancelled() ) {
	                     setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                     broadcastError(null, playlistId);
	                 }
	                 else if (expandedPlaylist != null) {
	                     setStatus(PlaylistStatus.EXPANDED);
	                     broadcastExpanded(expandedPlaylist);
	                     // The EXPANDED broadcast goes out before the save, so receivers get the
	                     // playlist even when saving then fails with ERROR_SAVING.
	                     if ( saveAfterExpanding ) savePlaylist(expandedPlaylist, filename);
	                 }
	                 else if ( !cancelled ) {
	                     setStatus(PlaylistStatus.ERROR_EXPANDING);
	                     broadcastError(null, playlistId);
	                 } 
	             }
	             else {
	                 // An EXPAND intent without a playlist extra fails with no filename or id to
	                 // report.
	                 setStatus(PlaylistStatus.ERROR_EXPANDING);
	                 broadcastError(null, null);
	             }
	         }
	         else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.SAVE".equals(action)) {
	             // SAVING is set here so isSaving is true from the start; savePlaylist sets it
	             // again only when its input is valid.
	             setStatus(PlaylistStatus.SAVING);
	             Playlist playlist = intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST");
	             final String filename = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME");
	             savePlaylist(playlist, filename);
	         }
	         else if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.CANCEL".equals(action)) {
	             // cancellation is handled in onStartCommand
	         }
	     }
	 }

	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
	     if ( intent != null ) {
	         final String action = intent.getAction();
	         // onStartCommand runs on the main thread while onHandleIntent may be busy on the
	         // worker, so handling CANCEL here lets it stop the current job instead of waiting
	         // behind it in the queue.
	         if ("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.CANCEL".equals(action)) {
	             cancelled = true;
	             // Only the serializer and builder the fields currently hold are stopped; the
	             // running onHandleIntent sees their cancelled state when it next checks.
	             if ( serializer != null ) serializer.state = CancelState.CANCELLED;
	             if ( playlistBuilder != null ) playlistBuilder.cancel();
	             // stopSelf leads to onDestroy, which cancels the builder and any serializer not
	             // saving a second time.
	             stopSelf();
	         }
	     }
	     // The CANCEL intent is still handed to IntentService like any other, and its branch in
	     // onHandleIntent does nothing.
	     return super.onStartCommand(intent, flags, startId);    
	 }

}

/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each outcome is reported as a broadcast, and the current stage is mirrored into private
 * shared preferences so other components can poll it through the static status helpers.
 * onHandleIntent dispatches on the action: LOAD reads a serialized playlist and accepts it only if
 * it is young enough; EXPAND builds a full playlist from four string-array resources and can then
 * save it; SAVE writes a given playlist to a file. CANCEL is acted on in onStartCommand, which
 * runs on the main thread while the worker may be busy, so it sets the shared flag and cancels the
 * current serializer or builder before stopping the service. The fields are volatile because both
 * threads read and write them.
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

public class Radio56200_PlaylistManager extends IntentService {
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Defines
	private final static String LOG_PLAYLIST_MANAGER = "PlaylistManager";
	/**
	 * Default for a LOAD intent that carries no max-age extra: 1000*60*60*24 = 86,400,000 ms.
	 */
	private final static long MAX_AGE_LIMIT_MS = 1000L * 60L * 60L * 24L;	// one day
	/**
	 * Requests must use these exact action strings; onHandleIntent ignores any other action.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.CANCEL";
	/**
	 * Result broadcasts, each sent with CATEGORY_DEFAULT; receivers must filter on these exact
	 * strings.
	 */
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.ERROR";
	private final static String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preference file and key that hold the status as an enum constant name, written by setStatus
	 * and read back by getStatus.
	 */
	private final static String PREFS_ID = "com.mivorio.dev283381.app336264.Radio56200.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Re-entrancy data members
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can reach
	 * the serializer in use from the main thread.
	 */
	private volatile PlaylistSerializer playlistSerializer;
	/**
	 * Replaced by each expansion, and kept in a field so a cancel can reach the builder while
	 * build() runs.
	 */
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set only by a CANCEL in onStartCommand, and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	public Radio56200_PlaylistManager() {
		// The name passed to super names the worker thread.
		super("Radio56200_PlaylistManager");
		// Only the in-memory copy starts as UNKNOWN; preferences are not touched until the first
		// setStatus call.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// loadSavedPlaylist()
	private Playlist loadSavedPlaylist(String filename, long maxAgeMS) {
		// Returns a playlist only when the file loads without error and is fresh. Otherwise it
		// returns null with status STALE, ERROR_LOADING or NOT_FOUND. A serializer that reports
		// cancelled without failing changes nothing, so status stays LOADING.
		String logTitle = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeMS;
		
		Playlist playlist = null;
		String message = "Checking for playlist: " + filename;
		
		// Initialize the serializer
		playlistSerializer = new PlaylistSerializer();
		if (playlistSerializer == null) {
			return null;
		}
		
		try {
			// Get the time right now
			long timeNowMS = System.currentTimeMillis();
			
			// Load the playlist serializer
			playlistSerializer.load(this, filename);
			
			// If the serializer wasn't cancelled and had no errors reading
			if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed()) {
				message = "mPlaylistSerializer ID = " + playlistSerializer.id;
	
				// Get the time from when the saved playlist was written to file
				long timeLoadedMS = playlistSerializer.timestamp;
				
				// Get the age of the saved playlist
				long ageMS = timeNowMS - timeLoadedMS;

				// A maxAgeMS of zero or less turns off the age check. A negative age, meaning a
				// timestamp later than now, counts as stale. Example: with maxAgeMS 86,400,000, an
				// age of 90,000,000 gives STALE, while an age of 5,000 reads the playlist.
				if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)) {
					message = "Playlist deemed stale, age: " + ageMS + "ms, rejected: " + filename;
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// readPlaylist may still return null; status is then FRESH, and the caller
					// sends NOT_LOADED with that status.
					playlist = playlistSerializer.readPlaylist(this);
					message = "playlist ID = " + (playlist != null ? playlist.getId() : null);
					message = "Playlist deemed fresh, age: " + ageMS + "ms, loaded: " + filename;
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistSerializer.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException ex) {
			// This catch must stay ahead of the IOException one, because FileNotFoundException is
			// a subclass and would otherwise be swallowed as a plain read error.
			Log.w(LOG_PLAYLIST_MANAGER, "File not found, VAVAVOOM: " + filename);
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// getStatus()
	static PlaylistStatus getStatus(ContextWrapper c) {
		// Lets other components read the last stage written by the service, and gives UNKNOWN when
		// nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = c.getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// valueOf needs the stored string to be an exact constant name, which setStatus
			// provides by writing status.name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			String message = "got Status from prefs: " + status;
		}

		return status;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// savePlaylist()
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path ends with a status and a broadcast: SAVED with a saved broadcast, or
		// ERROR_SAVING with an error broadcast.
		String logTitle = "savePlaylist(), filename: " + filename;
		String message = "playlist: " + playlist;
		
		// Check to see if we have a valid playlist and filename
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		message = "Saving playlist to: \"" + filename + "\"";

		playlistSerializer = new PlaylistSerializer(playlist);
		
		message = "playlist ID = " + playlist.getId();
		message = "mPlaylistSerializer ID = " + playlistSerializer.id;
		
		if (playlistSerializer == null) {
			return;
		}
		
		try {
			// On success it records SAVED, broadcasts, and returns early, so the error tail below
			// runs only when save throws IOException.
			playlistSerializer.save(this, filename);
			
			// Post SAVED status to preferences
			setStatus(PlaylistStatus.SAVED);
			// Broadcast the "playlist saved" intent
			broadcastSaved(filename);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		
		// If there was an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// setStatus()
	private void setStatus(PlaylistStatus status) {
		// Updates the field and the preference together. commit() blocks until the value is
		// written, so a poller sees the new stage before any broadcast that follows.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// broadcastSaved()
	private void broadcastSaved(String filename) {
		String logTitle = "broadcastSaved(), status: " + status;
		
		// Create a broadcast message
		Intent intent = new Intent();
		// Carries only the filename; receivers read the outcome from the action itself.
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// Broadcast the intent
		sendBroadcast(intent);
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// broadcastError()
	private void broadcastError(String filename, String playlistID) {
		String logTitle = "broadcastError(), status: " + status;
		
		// Create a broadcast message
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so callers must set the error status
		// before calling this. The filename and playlist ID extras are added only when present.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		// Broadcast the intent
		sendBroadcast(intent);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// isExpanding()
	static boolean isExpanding(ContextWrapper c) {
		// Reads the stored status rather than the field, so it works from any component with a
		// ContextWrapper.
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// isLoading()
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// isSaving()
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// onCreate()
	@Override
	public void onCreate() {
		super.onCreate();
	}
		
	//////////////////////////////////////////////////////////////////////////////////////////////
	// onDestroy()
	@Override
	public void onDestroy() {
		// Only cancel a playlist serializer that is pending or running, and not saving
		if (status != PlaylistStatus.SAVING && playlistSerializer != null && (playlistSerializer.isPending() || playlistSerializer.isRunning())) {
			// A serializer is left alone while SAVING, so a write in progress is not cut short
			// when the service is destroyed.
			playlistSerializer.state = CancelState.CANCELLED;
		}

		// Only cancel a playlist builder that is pending or running
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			// A pending or running builder is cancelled so that build() can stop early.
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////
	// onHandleIntent()
	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread, one queued intent at a time, so a LOAD, EXPAND and SAVE
		// never run at once.
		if (intent != null) {
			final String action = intent.getAction();
			String message = "onHandleIntent() - action: " + action;
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the read, so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_LIMIT_MS);

				Playlist playlist = null;
				
				// Check to see if we have a valid file name
				if (filename != null && !"".equals(filename)) {
					message = "handleLoading: \"" + filename + "\", " + maxAgeMS + ", mCancelled: " + cancelled;

					// Load the saved playlist
					playlist = loadSavedPlaylist(filename, maxAgeMS);

					// Cancellation is checked after the load and takes precedence over its result,
					// so a playlist that loaded before the cancel is discarded with
					// CANCELLED_LOADING.
					if (cancelled || (playlistSerializer != null && playlistSerializer.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) { 
						String logTitle2 = "broadcastLoaded(), status: " + status;

						// Create a broadcast message
						if (playlist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist travels as a Parcelable extra; the status stays FRESH,
							// since no separate loaded status exists.
							intent2.putExtra(EXTRA_PLAYLIST, playlist);
							intent2.putExtra(EXTRA_FILENAME, filename);
							
							// Broadcast the intent
							sendBroadcast(intent2);
						}
					}
					else {
						String logTitle2 = "broadcastNotLoaded(), status: " + status;

						// Create a broadcast message
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing was loaded: STALE,
						// NOT_FOUND or ERROR_LOADING.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						
						// Broadcast the intent
						sendBroadcast(intent2);
					}
				}
				else {
					// A missing or empty filename gives ERROR_LOADING without trying to read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Get the parameters
				Playlist playlist = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					String playlistID = playlist.getId();
					// Each of the four IDs must name a string-array resource, since the build
					// reads all four with getStringArray.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false. With the
					// save flag set, that leads to an EXPANDED broadcast followed by ERROR_SAVING
					// from savePlaylist.
					final boolean shouldSaveIfSuccessful = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					message = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					// If we have been cancelled, skip the expansion
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
					}
					else if (playlist != null) {
						// Get the resources
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before the build, so a cancel
							// arriving during build() can reach it.
							playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							
							if (playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResID);
								final String[] titles = resources.getStringArray(titlesResID);
								final String[] descriptions = resources.getStringArray(descriptionsResID);
								final String[] trackTypes = resources.getStringArray(trackTypesResID);
								expandedPlaylist = playlistBuilder.setName(playlist.getId()).setDescription(playlist.getDescription()).setType(playlist.getType()).setOptions(playlist.getOptions()).addTracks(files, titles, descriptions, trackTypes).build();
								
								message = "playlist ID = " + playlist.getId() + ", activityClassName = " + playlist.getActivityClassName();
								message = "mPlaylistBuilder ID = " + playlistBuilder.getId();
								message = "expandedPlaylist ID = " + (expandedPlaylist != null ? expandedPlaylist.getId() : null) + ", activityClassName = " + playlist.getActivityClassName();
							}
						}
					}

					// A builder cancelled during the build wins over any result it returned.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null) {
						// The EXPANDED broadcast goes out before any save, so receivers get the
						// playlist even if the save that follows fails.
						setStatus(PlaylistStatus.EXPANDED);

						String logTitle2 = "broadcastExpanded(), status: " + status;

						// Create a broadcast message
						if (expandedPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());

							// Broadcast the intent
							sendBroadcast(intent2);
						}

						// Check if we should save the playlist
						if (shouldSaveIfSuccessful) {
							// savePlaylist moves status on to SAVING and then SAVED or
							// ERROR_SAVING, and sends its own broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// The !cancelled guard avoids a second error broadcast when the early
						// cancel branch has already reported CANCELLED_EXPANDING.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// No playlist extra: ERROR_EXPANDING with neither a filename nor an ID
					// attached.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the extras are read; savePlaylist then sets its own
				// outcome.
				setStatus(PlaylistStatus.SAVING);

				// Get the parameters
				Playlist playlist = (Playlist)intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do... it's all in onStartCommand()
			}
		}
	}


	//////////////////////////////////////////////////////////////////////////////////////////////
	// onStartCommand()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread each time the service is started, before super queues the intent
		// for the worker, which is why a cancel can take effect during a running request.
		if (intent != null) {
			final String action = intent.getAction();
			String message = "onStartCommand() - action: " + action;
			
			if (ACTION_CANCEL.equals(action)) {
				// The flag is seen by the LOAD and EXPAND checks in onHandleIntent.
				cancelled = true;

				// Check to see if we are cancelling a savedPlaylist load
				if (playlistSerializer != null) {
					// The serializer state is set directly to CANCELLED, the same way onDestroy
					// does it.
					playlistSerializer.state = CancelState.CANCELLED;
				}
				// Check to see if we are cancelling a playlist expansion
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				
				// Stop the service
				this.stopSelf();
			}
		}
		// super still queues every intent, CANCEL included; the CANCEL branch in onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

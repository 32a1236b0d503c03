/*
 * Runs playlist work on the IntentService worker thread and reports each outcome by broadcast.
 * onHandleIntent dispatches on the action. LOAD reads a saved file through loadSavedPlaylist with
 * a freshness check, EXPAND builds a full playlist from four string-array resources with
 * PlaylistBuilder and can chain into savePlaylist, and SAVE calls savePlaylist directly. Every
 * step records its status both in a field and in private SharedPreferences, so readStatus and the
 * static is* helpers can query it with just a context. Cancel intents are acted on in
 * onStartCommand, which can reach the serializer or builder while the worker is still busy.
 */
package com.mivorio.dev283381.app336264;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56210_PlaylistManager extends IntentService {
	private static final String	TAG						= "PlaylistManager";

	private static final String	ACTION_CANCEL			= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.action.CANCEL";
	private static final String	ACTION_LOAD				= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND			= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE				= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.action.SAVE";

	public static final String	EXTRA_MAX_AGE_MILLISECS	= "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String	EXTRA_FILENAME			= "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	public static final String	EXTRA_PLAYLIST			= "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
	public static final String	EXTRA_FILES_RES_ID		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_PLAYLIST_ID		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String	EXTRA_STATUS		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";

	public static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String	BROADCAST_ERROR					= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager.broadcast.ERROR";

	private static final String	STATUS_PREFS					= "com.mivorio.dev283381.app336264.Radio56210.PlaylistManager";
	private static final String	STATUS_KEY						= "STATUS";

	/**
	 * Set to true only in onStartCommand, and nothing in this class sets it back to false, so it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean mCancelled = false;
	/**
	 * Mirrors the last value setStatus wrote to preferences; the error and not-loaded broadcasts
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	private volatile PlaylistBuilder mPlaylistBuilder;

	public Radio56210_PlaylistManager() {
		super("Radio56210_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the file loads and is fresh. It returns null when the file is
	 * stale, missing, unreadable, cancelled or failed, and sets the matching status on all of
	 * these but a cancel.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeMs) {
		Playlist localPlaylist = null;
		// A new serializer per load replaces the field, so a cancel arriving from onStartCommand
		// marks the one doing the current read.
		mPlaylistSerializer = new PlaylistSerializer();
		if (mPlaylistSerializer != null) {

			try {
				long now = System.currentTimeMillis();

				// LOAD THE PLAYLIST HANDLER
				mPlaylistSerializer.load(this, filename);
				// On failure the status becomes ERROR_LOADING; on cancel it is left as it was,
				// LOADING, and the caller decides how to report it.
				if (mPlaylistSerializer.isCancelled() || mPlaylistSerializer.hasFailed()) {
					if (mPlaylistSerializer.hasFailed()) {
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}

				long mPlaylistHandler_PlaylistSavedMs = mPlaylistSerializer.timestamp;
				// Example: saved at 1000 ms and now 5000 ms gives an age of 4000 ms, which is
				// fresh under the default 86400000 ms limit.
				long playlistAge = now - mPlaylistHandler_PlaylistSavedMs;

				// CHECK KEEP OR IGNORE (REJECTED)
				if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
					setStatus(PlaylistManagerStatus.STALE);
				} else {
					localPlaylist = mPlaylistSerializer.readPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
				}

			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to report
				// NOT_FOUND rather than ERROR_LOADING.
				Log.w(TAG, "File not found, VAVAVOOM: " + filename);
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return localPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field. The value comes from the last setStatus
	 * call by any instance of the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistManagerStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistManagerStatus.LOADING || currentStatus == PlaylistManagerStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isExpanding(ContextWrapper context) {

		PlaylistManagerStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistManagerStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistManagerStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistManagerStatus.SAVING || currentStatus == PlaylistManagerStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string always comes from name()
	 * in setStatus, so valueOf maps it back to the same constant; the getString default is not
	 * reached because contains was checked first.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus localStatus = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Activity.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				localStatus = PlaylistManagerStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return localStatus;
	}

	/**
	 * Null playlist, null filename or empty filename all skip to ERROR_SAVING and an error
	 * broadcast. On success the method returns early after the SAVED broadcast, so the last two
	 * lines run only on bad input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			mPlaylistSerializer = new PlaylistSerializer(playlist);
			if (mPlaylistSerializer == null) {
				return;
			}
			try {
				mPlaylistSerializer.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}
	/**
	 * commit writes synchronously before returning. Every caller sets the status before
	 * broadcasting, so a receiver that calls readStatus sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Activity.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra lets one receiver tell apart ERROR_LOADING, CANCELLED_LOADING,
	 * ERROR_EXPANDING, CANCELLED_EXPANDING and ERROR_SAVING; filename and playlist ID are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread for each start before the intent is queued.
		// Cancel is handled here because a queued cancel would wait behind the work it means to
		// stop. super still queues the intent, and onHandleIntent ignores it.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;
				if (mPlaylistSerializer != null) {
					mPlaylistSerializer.state = CancelState.CANCELLED;
				}
				if (mPlaylistBuilder != null) {
					mPlaylistBuilder.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra given, the limit is 86400000 ms, which is 24 × 60 × 60 × 1000, or
				// one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadSavedPlaylist(filename, maxAge);
					// Any of the three flags counts as a cancel, whether it was set before the
					// load, during the serializer read or on a leftover builder. A cancel takes
					// priority over a loaded playlist or a not-loaded result.
					if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null ) {
							broadcastLoaded(playlist, filename);
						} else {
							broadcastNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					final String playlistID = playlist.getId();
					// These IDs go straight to getStringArray below, so each must name a
					// string-array resource.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// If cancel came before expansion started, playlist is set to null.
					// mPlaylistBuilder is then still null or left over from an earlier intent, so
					// the final else if checks mCancelled so ERROR_EXPANDING is not reported as well.
					if (mCancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so that onStartCommand or
							// onDestroy can cancel it mid-build.
							mPlaylistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
							if (mPlaylistBuilder != null) {
								final String[] filesArray = resources.getStringArray(files);
								final String[] titlesArray = resources.getStringArray(titles);
								final String[] descriptionsArray = resources.getStringArray(descriptions);
								final String[] trackTypesArray = resources.getStringArray(trackTypes);
								// Copies the header fields from the incoming playlist onto the
								// builder, adds the tracks from the four arrays, and replaces
								// playlist with the built result.
								playlist = mPlaylistBuilder.setTitle(playlist.getTitle()).setImage(playlist.getImage()).setDescription(playlist.getDescription()).setOptions(playlist.getOptions())
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// A builder cancel wins over a built playlist, so a cancelled expansion is
					// never broadcast as EXPANDED or saved.
					if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						broadcastExpanded(playlist);
						// The save runs after the EXPANDED broadcast, so receivers get the
						// playlist first; the status then moves to SAVING and ends at SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding == true) {
							savePlaylist(playlist, filename);
						}
					} else if (!mCancelled) {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// Reached when the intent carries no playlist; with no ID available, the error
					// broadcast has neither filename nor ID.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With valid input, savePlaylist sets SAVING again; this earlier call makes
				// isSavingOrExpanding true before the extras are read.
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The status extra gives the reason no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * The playlist travels as a Parcelable extra, matching how getParcelableExtra reads it in
	 * onHandleIntent.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * The ID is also sent as its own extra, as in the expand error broadcasts, so receivers can
	 * match results by playlist ID.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	@Override
	public void onDestroy() {
		// The serializer is not cancelled while the status is SAVING, so a write that is still in
		// progress is left to finish. A pending or running builder is cancelled either way.
		if (status != PlaylistManagerStatus.SAVING) {
			if (mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isRunning())) {
				mPlaylistSerializer.state = CancelState.CANCELLED;
			}
		}
		if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isRunning())) {
			mPlaylistBuilder.cancel();
		}
		super.onDestroy();
	}

}

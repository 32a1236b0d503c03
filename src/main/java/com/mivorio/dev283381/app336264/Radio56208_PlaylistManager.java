/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist file and checking
 * its age, expanding a playlist fragment into full tracks from string-array resources, and saving
 * a playlist to a file. The action of each incoming Intent picks a branch in onHandleIntent. That
 * branch calls loadSavedPlaylist, a PlaylistBuilder or savePlaylist, then reports the outcome as a
 * broadcast. Every step also writes a PlaylistStatus to a field and to shared preferences, so
 * other components can poll it through the static helpers. Cancel requests are caught in
 * onStartCommand, so they reach work that is already running instead of waiting behind it in the
 * queue.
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
 * An {@link IntentService} subclass (so it runs on a background thread) for
 * loading, expanding and saving playlists.<br>
 * <br>
 * Various request "actions" are available:<br>
 * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE},
 * {@link #ACTION_CANCEL}<br>
 * 
 * Progress on the execution of requests is broadcast. There are various
 * "broadcast actions":<br>
 * {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_NOT_LOADED},
 * {@link #ACTION_PLAYLIST_EXPANDED}, {@link #ACTION_PLAYLIST_SAVED},
 * {@link #ACTION_ERROR}<br>
 * 
 * The current {@link PlaylistStatus} is also stored in the shared
 * preferences {@link #PREFS_NAME}.<br>
 * 
 * Constants are provided for the keys of various request parameter "extras",
 * e.g.:<br>
 * {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST},
 * {@link #EXTRA_MAX_AGE_MILLISECS}, ...<br>
 * 
 * Broadcast-only extras include:<br>
 * {@link #EXTRA_PLAYLIST_ID}, {@link #EXTRA_STATUS}<br>
 */
public class Radio56208_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file holding the single PREFS_FIELD_STATUS key, whose value is a
	 * PlaylistStatus constant name.
	 */
	public static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager";
	public static final String PREFS_FIELD_STATUS = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.LOAD";

	public static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.EXPAND";

	public static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String ACTION_ERROR = "com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.ERROR";

	/**
	 * A String specifying the name, including path, of the associated playlist
	 * file
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";

	/** A {@link Playlist} to expand and/or save */
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";

	/** An <code>int</code> corresponding to the files array-resource id */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";

	/** An <code>int</code> corresponding to the titles array-resource id */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";

	/** An <code>int</code> corresponding to the descriptions array-resource id */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** An <code>int</code> corresponding to the track-types array-resource id */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A <code>boolean</code> indicating whether to also save, after expanding;
	 * <b>Note:</b> Ignored if the {@link #EXTRA_FILENAME} extra is empty
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A <code>long</code>: the maximum age of a saved playlist, in
	 * milliseconds (defaults to one day)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The name of a {@link PlaylistStatus} indicating the status of a request,
	 * or the reason for an error
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";

	/** A String indicating the ID of the playlist involved */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Serializer and builder of the most recent request. They are volatile fields so
	 * onStartCommand and onDestroy, which run on the main thread, can cancel the object the worker
	 * thread is using.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;
	/**
	 * Mirrors the last value written by setStatus; the broadcast methods read it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only onStartCommand sets this and nothing clears it, so once a cancel arrives, every later
	 * load or expand request handled by this instance takes its cancelled branch.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The name passed to super becomes the name of the worker thread.
	 */
	public Radio56208_PlaylistManager() {
		super("Radio56208_PlaylistManager");

	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * @return <code>true</code> if the stored status is
	 *         {@link PlaylistStatus#LOADING} or
	 *         {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving because an expand request can end by saving when
	 * EXTRA_SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static so any component holding a context can read the status without binding to the
	 * service. Returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus
	 * constant name, because valueOf throws IllegalArgumentException for any other value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_FIELD_STATUS)) {
			String statusName = prefs.getString(PREFS_FIELD_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
			String logString = "got Status from prefs: " + status;
		}
		return status;
	}

	/**
	 * The field is set first so broadcasts built right afterwards on the worker thread carry the
	 * new value. commit() writes synchronously, so a readStatus call made after this returns sees
	 * the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_FIELD_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * IntentService passes queued intents here one at a time, in arrival order, on its worker
	 * thread. A long load or expand therefore delays every request queued behind it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String logString = "onHandleIntent() - action: " + action;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips the serializer entirely and reports
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					logString = "handleLoading: \"" + filename + "\", "
							+ maxAgeMillis + ", mCancelled: " + cancelled;
					Playlist playlist = loadSavedPlaylist(filename,
							maxAgeMillis);
					// Cancellation is checked after the load returns. The builder field may still
					// hold one from an earlier expand request on this instance, and its
					// cancellation also counts here.
					if (cancelled
							|| (serializer != null && serializer.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							logString = "broadcastLoaded(), status: " + status;
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(ACTION_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra(EXTRA_PLAYLIST, playlist);
								i.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(i);
							}
						} else {
							// EXTRA_STATUS carries the reason loadSavedPlaylist recorded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							logString = "broadcastNotLoaded(), status: "
									+ status;
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist fragment = (Playlist) intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				if (fragment != null) {
					final String playlistId = fragment.getId();
					// Each resource id defaults to 0 when the extra is absent.
					// Resources.getStringArray throws Resources.NotFoundException for an id with
					// no string-array resource, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string disables saving here. A null filename passes this test,
					// and savePlaylist then rejects it and broadcasts ACTION_ERROR with
					// ERROR_SAVING.
					final boolean andSave = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);
					logString = "handleExpanding: \"" + filename
							+ "\", mCancelled: " + cancelled;
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fragment.getId());
					} else {
						if (fragment != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new builder replaces any previous one in the field before
								// the arrays are read. This lets a cancel arriving during the
								// build reach it.
								builder = new PlaylistBuilder(fragment.getId(),
										fragment.getActivityClassName());
								if (builder != null) {
									String[] filesList = resources
											.getStringArray(filesResId);
									String[] titlesList = resources
											.getStringArray(titlesResId);
									String[] descriptionsList = resources
											.getStringArray(descriptionsResId);
									String[] trackTypesList = resources
											.getStringArray(trackTypesResId);
									playlist = builder.setName(fragment.getId())
											.setName(fragment.getId())
											.setDescription(fragment.getDescription())
											.setImage(fragment.getImage())
											.addTracks(filesList,
													titlesList,
													descriptionsList,
													trackTypesList).build();
									logString = "playlist ID = "
											+ fragment.getId()
											+ ", activityClassName = "
											+ fragment.getActivityClassName();
									logString = "mPlaylistBuilder ID = "
											+ builder.getId();
									logString = "expandedPlaylist ID = "
											+ (playlist != null ? playlist.getId() : null)
											+ ", activityClassName = "
											+ fragment.getActivityClassName();
								}
							}
						}
					}
					// The builder's own cancellation is checked first, so a cancel during the
					// build reports CANCELLED_EXPANDING even if build returned a playlist.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						logString = "broadcastExpanded(), status: " + status;
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_PLAYLIST, playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(i);
						}
						// Saving starts only after the expanded broadcast has been sent. The
						// status then moves on to SAVING and ends at SAVED or ERROR_SAVING.
						if (andSave) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// The intent carried no fragment, so there is neither a filename nor a
					// playlist ID to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and validates both arguments. A missing
				// playlist or filename ends in an ERROR_SAVING broadcast.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = (Playlist) intent
						.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}

	}

	/**
	 * Returns null unless the file loads without cancellation or failure and is fresh. In every
	 * other case it records why in the status: STALE, NOT_FOUND or ERROR_LOADING. A cancelled or
	 * failed load is recorded as ERROR_LOADING.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAge) {
		String logString = "loadSavedPlaylist: \"" + filename + "\", " + maxAge;
		Playlist playlist = null;
		logString = "Checking for playlist: " + filename;
		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The time is taken before load, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
				serializer.load(this, filename);
				if (!(serializer.isCancelled() || serializer.hasFailed())) {
					logString = "mPlaylistSerializer ID = "
							+ serializer.id;
					long playlistAge = now - serializer.timestamp;
					// Example: with maxAge 86,400,000 and a saved timestamp 90,000,000 ms before
					// now, the age exceeds maxAge and the playlist is STALE. A timestamp in the
					// future gives a negative age, which is also STALE. A maxAge of 0 or less
					// skips the check and always reads the playlist.
					if (maxAge > 0
							&& (playlistAge < 0 || playlistAge > maxAge)) {
						logString = "Playlist deemed stale, "
								+ "age: " + playlistAge
								+ "ms, rejected: " + filename;
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is read from the serializer only once it has passed the age
						// check. A stale file never produces a playlist.
						playlist = serializer.readPlaylist(this);
						logString = "playlist ID = " + (playlist != null ? playlist.getId() : null);
						logString = "Playlist deemed fresh, "
								+ "age: " + playlistAge
								+ "ms, loaded: " + filename;
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				Log.w("PlaylistManager",
						"File not found, VAVAVOOM: "
								+ filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				if (ioe != null)
					ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Stores a new serializer in the field so cancellation can reach it, though onDestroy skips it
	 * while the status is SAVING. Both a failed save and invalid arguments lead to ERROR_SAVING
	 * and an ACTION_ERROR broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		String logString = "savePlaylist(), filename: " + filename;
		logString = "playlist: " + playlist;
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			logString = "Saving playlist to: \"" + filename + "\"";
			serializer = new PlaylistSerializer(playlist);
			logString = "playlist ID = " + playlist.getId();
			logString = "mPlaylistSerializer ID = " + serializer.id;
			if (serializer != null) {
				try {
					serializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException ioe) {
					if (ioe != null)
						ioe.printStackTrace();
				}
			}
		}
		if (saved) {
			logString = "broadcastSaved(), status: " + status;
			Intent i = new Intent();
			i.setAction(ACTION_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(i);

		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Reads the status field for EXTRA_STATUS, so callers must call setStatus first. Null filename
	 * or playlistId extras are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		String logString = "broadcastError(), status: " + status;
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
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

	@Override
	public void onDestroy() {
		// A running or pending serializer is marked cancelled unless the status is SAVING. This
		// leaves an in-progress save alone while the service shuts down. The serializer's state is
		// set directly, whereas the builder is stopped through cancel().
		if (status != PlaylistStatus.SAVING && serializer != null
				&& (serializer.isRunning() || serializer.isPending())) {
			serializer.state = CancelState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			String logString = "onStartCommand() - action: " + action;
			// This runs on the main thread before the intent is queued, so the flags are set while
			// the worker may still be busy with an earlier request. stopSelf then ends the
			// service.
			if (ACTION_CANCEL.equals(action)) {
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
		// super queues the intent for onHandleIntent, which leaves ACTION_CANCEL as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}

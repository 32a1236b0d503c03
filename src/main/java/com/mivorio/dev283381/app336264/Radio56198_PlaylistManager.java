/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through broadcast intents. onStartCommand sees every intent on the main
 * thread before it is queued, so a cancel request can set the cancelled flag and cancel the
 * current serializer or builder while another request is still running. Each step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so the static status
 * queries can read the last status through any ContextWrapper without a service instance. An
 * expand request can go on to a synchronous save when a filename and the save flag are given.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Radio56198_PlaylistManager extends IntentService
{
	/**
	 * Actions of the result broadcasts; every one is sent with CATEGORY_DEFAULT, and the
	 * NOT_LOADED and ERROR broadcasts also carry the status name under EXTRA_STATUS.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions, matched in onHandleIntent; CANCEL takes effect only in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS holds a
	 * PlaylistStatus.name() string.
	 */
	private static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";

	private static final String TAG = "PlaylistManager";

	/**
	 * Private preferences file whose STATUS key holds the last status name, so the status outlives
	 * this service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56198.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each request replaces these, so they point at the most recent serializer and builder, which
	 * is what a cancel reaches.
	 */
	private volatile PlaylistSerializer serializer;
	private volatile PlaylistBuilder builder;

	public Radio56198_PlaylistManager()
	{
		super("Radio56198_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or when the serializer was
	 * cancelled or failed. Status is set for stale, fresh, not found, I/O error and a failed
	 * load, but a cancelled load leaves it unchanged.
	 */
	private Playlist loadSavedPlaylist(String filename, long maxAgeInMs)
	{
		Playlist playlist = null;

		String msg = "loadSavedPlaylist: \"" + filename + "\", " + maxAgeInMs;

		//try to open saved playlist file
		msg = "Checking for playlist: " + filename;

		// Stored in the field before load starts so that a cancel arriving mid-load can mark this
		// same serializer cancelled.
		serializer = new PlaylistSerializer();
		if (serializer != null)
		{
			try
			{
				// Time is read before load, so time spent loading does not count toward the file's
				// age.
				long nowInMs = System.currentTimeMillis();
				serializer.load(this, filename);
				if (!serializer.isCancelled() && !serializer.hasFailed())
				{
					msg = "mPlaylistSerializer ID = " + serializer.id;

					//if maxAgeInMs specified, check for stale file
					long ageInMs = nowInMs - serializer.timestamp;
					// With maxAgeInMs 86400000 and a timestamp 90000000 ms before now, age
					// 90000000 exceeds the limit and the file is rejected; a maxAgeInMs of 0 or
					// less turns the age check off.
					if ((maxAgeInMs > 0) && ((ageInMs < 0) || (ageInMs > maxAgeInMs)))
					{
						//file is too old, or its saved time is in the future
						msg = "Playlist deemed stale, age: " + ageInMs + "ms, rejected: " + filename;

						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = serializer.readPlaylist(this);

						msg = "playlist ID = " + (playlist != null ? playlist.getId() : null);

						msg = "Playlist deemed fresh, age: " + ageInMs + "ms, loaded: " + filename;

						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (serializer.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				String msg2 = "File not found, VAVAVOOM: " + filename;
				Log.w(TAG, msg2);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * UNKNOWN is returned when nothing has been saved yet; valueOf throws IllegalArgumentException
	 * if the stored string is not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxt)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxt.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(STATUS))
		{
			String s = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);

			String msg = "got Status from prefs: " + status;
		}

		return status;
	}

	/**
	 * Synchronously save playlist to storage
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		String msg = "savePlaylist(), filename: " + filename;

		msg = "playlist: " + playlist;

		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING status
		// and error broadcast at the end.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			// Status is SAVING before the serializer exists, so onDestroy leaves this write alone.
			setStatus(PlaylistStatus.SAVING);

			//trying to save playlist file
			msg = "Saving playlist to: \"" + filename + "\"";

			//create serializer for this playlist
			serializer = new PlaylistSerializer(playlist);

			msg = "playlist ID = " + playlist.getId();

			msg = "mPlaylistSerializer ID = " + serializer.id;

			if (serializer != null)
			{
				try
				{
					serializer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(playlist, filename);
					// Returning here keeps a successful save from reaching the error path below,
					// which is reached only after an IOException or invalid arguments.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field, so callers set the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		String msg = "broadcastError(), status: " + status;

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	/**
	 * API
	 */
	static boolean isExpanding(ContextWrapper ctxt)
	{
		return (getStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	/**
	 * API
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * API
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = getStatus(ctxt);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * A save in progress is left to finish, while a pending or running load or build is cancelled;
	 * the serializer is cancelled by setting its state, the builder through cancel().
	 */
	@Override
	public void onDestroy()
	{
		//cancel expansion and serialization, if in progress
		if (status != PlaylistStatus.SAVING)
		{
			if ((serializer != null) && (serializer.isPending() || serializer.isRunning()))
				serializer.state = CancelState.CANCELLED;
		}

		if ((builder != null) && (builder.isPending() || builder.isRunning()))
		{
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			String msg = "onHandleIntent() - action: " + action;

			if (ACTION_LOAD.equals(action))
			{
				// Persisting LOADING first makes isLoadingOrExpanding report true while the load
				// runs.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age: one day
				final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename != null) && !"".equals(filename))
				{
					msg = "handleLoading: \"" + filename + "\", " + maxAgeInMs + ", mCancelled: " + cancelled;

					//try to load saved playlist, if available
					Playlist playlist = loadSavedPlaylist(filename, maxAgeInMs);

					// Checked after the load because a cancel can arrive during it; the builder
					// field still holds the last expand's builder, if any, so its cancelled state
					// also counts here.
					if (cancelled || ((serializer != null) && serializer.isCancelled()) || ((builder != null) && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						//broadcast result
						broadcastLoaded(playlist, filename);
					}
					else
					{
						//no playlist found; notify client
						broadcastNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The incoming playlist gives the id, type, mode and options; its tracks come from
				// the four string-array resource ids, which default to 0 when absent.
				Playlist emptyPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (emptyPlaylist != null)
				{
					String playlistId = emptyPlaylist.getId();
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename uses the flag, so null
					// with the flag set makes savePlaylist record ERROR_SAVING.
					boolean saveAfterExpanding = true;
					if ("".equals(filename))
						saveAfterExpanding = false;
					else
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					msg = "handleExpanding: \"" + filename + "\", mCancelled: " + cancelled;

					Playlist expandedPlaylist = handleExpanding(emptyPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);

					// A cancelled builder wins over any result it returned.
					if ((builder != null) && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						broadcastExpanded(expandedPlaylist);

						//if optional filename provided, synchronously save expanded playlist to storage
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Synchronously expand this playlist
	 *
	 * @return expanded (fully loaded) playlist, or null on failure
	 */
	private Playlist handleExpanding(Playlist emptyPlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist pl = null;
		String playlistId = null;
		if (emptyPlaylist != null)
			playlistId = emptyPlaylist.getId();

		// Once the flag is set it stays true for this instance, so every later expand in the same
		// instance ends here.
		if (cancelled)
		{
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if ((emptyPlaylist != null))
		{
			//expand playlist
			Resources res = getResources();
			if (res != null)
			{
				// Stored in the field before building so onStartCommand or onDestroy can cancel it
				// while build runs.
				builder = new PlaylistBuilder(emptyPlaylist.getId(), emptyPlaylist.getActivityClassName());
				if (builder != null)
				{
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					// The playlist id also becomes the name, and the four arrays go to addTracks
					// together.
					pl = builder.setName(emptyPlaylist.getId())
							.setType(emptyPlaylist.getType())
							.setPlaylistMode(emptyPlaylist.getPlaylistMode())
							.setOptions(emptyPlaylist.getOptions())
							.addTracks(files, titles, descriptions, trackTypes)
							.build();

					String msg = "playlist ID = " + emptyPlaylist.getId() + ", activityClassName = " + emptyPlaylist.getActivityClassName();

					msg = "mPlaylistBuilder ID = " + builder.getId();

					msg = "expandedPlaylist ID = " + (pl != null ? pl.getId() : null) + ", activityClassName = " + emptyPlaylist.getActivityClassName();
				}
			}
		}

		return pl;
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		String msg = "broadcastLoaded(), status: " + status;

		// Nothing is broadcast for a null playlist.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename)
	{
		String msg = "broadcastNotLoaded(), status: " + status;

		// Unlike the loaded broadcast, this one carries the status so receivers can tell a stale
		// file from a missing or unreadable one.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		String msg = "broadcastExpanded(), status: " + status;

		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			// The id is sent separately from the parcelable playlist.
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	private void broadcastSaved(Playlist playlist, String filename)
	{
		String msg = "broadcastSaved(), status: " + status;

		// Only the filename is sent; the playlist argument is not added to the intent.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService.onStartCommand runs on the main thread for each start, before the intent
		// is queued, which is why cancelling is done here rather than in onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();

			String msg = "onStartCommand() - action: " + action;

			if (ACTION_CANCEL.equals(action))
			{
				// Both the flag and direct cancels are needed: the flag stops work that has not
				// started, the direct cancels reach a serializer or builder already running;
				// stopSelf then leads to onDestroy, which cancels again.
				cancelled = true;
				if (serializer != null)
					serializer.state = CancelState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}

		// The superclass call queues the intent, a cancel included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist loading, expanding and saving as a background service driven by action intents,
 * and reports each outcome both by broadcast and by a status kept in shared preferences.
 * onHandleIntent sends a load through loadPlaylist and a save through savePlaylist, and handles an
 * expand by building a larger playlist with PlaylistBuilder, which it may then pass to
 * savePlaylist. Each step records its state through setStatus, which writes both the volatile
 * field and the preferences that the static getStatus, isLoading, isSaving and isExpanding read
 * from other components. A cancel request is acted on in onStartCommand by flagging this service,
 * its serializer and its builder, and the worker checks those flags afterwards.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcelable;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it handles intents one at a time in onHandleIntent on a worker thread,
 * while onStartCommand and onDestroy run on the main thread. The volatile fields below are how
 * those threads see each other's changes.
 */
public class Radio56219_PlaylistManager extends IntentService
{
	
//-------------------------------------------------------------------------

	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it, and onDestroy uses it to leave a save in progress alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio56219_PlaylistManager()
	{
		super("Radio56219_PlaylistManager");
	}

//-------------------------------------------------------------------------

	private volatile PlaylistSerializer serializer;

	/**
	 * Returns a playlist only when the file reads without failure or cancellation and is young
	 * enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlayList)
	{
		Playlist playlist = null;

		serializer = new PlaylistSerializer();

		if(serializer != null)
		{
			try
			{
				// The time is taken before loading. With the default maximum of 86400000 ms, a
				// file stamped 3600000 ms before this moment has age 3600000 and is read, while a
				// stamp later than this moment gives a negative age and counts as stale.
				long millis = System.currentTimeMillis();

				serializer.load(this, filename);

				// A cancelled or failed read returns null; a failed read that was not cancelled
				// records ERROR_LOADING, which the caller's broadcast then carries.
				if(serializer.hasFailed() && ! serializer.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);

				if(serializer.isCancelled() || serializer.hasFailed())
					return playlist;

				long age = millis - serializer.timestamp;

				// A non-positive maximum age accepts playlists of any age.
				if(maxAgePlayList > 0L &&
					(age < 0L || age > maxAgePlayList))
				{
					// A stale file is not parsed, so the caller receives null and sends the
					// not-loaded broadcast carrying STALE.
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = serializer.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			}

			catch(FileNotFoundException e)
			{
				// This handler must come before the IOException one because FileNotFoundException
				// is a subclass of it, so a missing file is reported as NOT_FOUND rather than as a
				// generic load error.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);

				setStatus(PlaylistStatus.NOT_FOUND);
			}

			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

//-------------------------------------------------------------------------

	public static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56219.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name, in a private preferences
	 * file that getStatus reads.
	 */
	public static final String PREF_STATUS = "STATUS";

//-------------------------------------------------------------------------

	public static final String ACTION_LOAD =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.LOAD";

	/**
	 * Names the file in load, save and expand requests, and is sent back in the loaded,
	 * not-loaded, saved and load or save error broadcasts.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when it is absent, onHandleIntent falls back to one day, 86400000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";

//-------------------------------------------------------------------------

	public static final String ACTION_SAVE =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.SAVE";

	public static final String EXTRA_PLAYLIST =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";

//-------------------------------------------------------------------------

	public static final String ACTION_EXPAND =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.EXPAND";

	/**
	 * Each of these four extras holds the ID of a string-array resource, and onHandleIntent passes
	 * the four arrays together to PlaylistBuilder.addTracks when expanding.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the expand request's filename is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

//-------------------------------------------------------------------------

	public static final String ACTION_CANCEL =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.CANCEL";

//-------------------------------------------------------------------------

	public static final String BROADCAST_PLAYLIST_LOADED =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Carries the status name in not-loaded and error broadcasts, so receivers can tell a stale,
	 * missing, failed or cancelled result apart.
	 */
	public static final String EXTRA_STATUS =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";

	/**
	 * Identifies the playlist in expanded broadcasts and in expand error broadcasts, where it may
	 * be absent.
	 */
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";

//-------------------------------------------------------------------------

	public static final String BROADCAST_ERROR =
		"com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.ERROR";

//-------------------------------------------------------------------------

	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Missing preferences or a missing key yield UNKNOWN, and a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE);

		if(settings != null && settings.contains(PREF_STATUS))
		{
			String statusName = settings.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() );

			status = PlaylistStatus.valueOf(statusName);
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);

		if(status == PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		// EXPANDING counts as loading here and as saving in isSaving, so callers that check either
		// one see an expand as busy.
		if(status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		if(status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is set first, so broadcasts see the new status even when no preferences or
		// editor is returned.
		this.status = status;

		SharedPreferences preferences = getSharedPreferences( PREFS_NAME, MODE_PRIVATE);

		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if(editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before the broadcast that follows it.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever setStatus recorded last, which is why callers set the error
		// or cancel status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		sendBroadcast(intent);
	}

//-------------------------------------------------------------------------

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
		// error broadcast that carries the filename.
		if( playlist != null
			&& filename != null
			&& ! "".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);

			serializer = new PlaylistSerializer(playlist);

			if(serializer == null)
				return;

			try
			{
				serializer.save(this, filename);

				// Success returns early, so the error reporting at the end runs only for invalid
				// input or an IOException from save.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);

				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

//-------------------------------------------------------------------------

	private volatile PlaylistBuilder builder;

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// The status becomes LOADING before the filename is checked, so an empty request
				// still passes through LOADING on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);

				final long maxAgePlayList =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist =
						loadPlaylist(filename, maxAgePlayList);

					// A cancel may arrive while loadPlaylist runs, so the service flag and the
					// serializer's and builder's own states are all checked. Any one of them turns
					// the result into CANCELLED_LOADING and replaces whatever loadPlaylist
					// recorded.
					if( ! cancelled
						&& (serializer == null || ! serializer.isCancelled())
						&& (builder == null || ! builder.isCancelled()) )
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								intent2.putExtra(EXTRA_PLAYLIST, playlist);
								intent2.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(intent2);
							}
						}
						else
						{
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
							// or FRESH if the read itself produced no playlist.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intent2);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist;

				Parcelable parcelable =
				intent.getParcelableExtra(EXTRA_PLAYLIST);

				if(parcelable != null)
				{
					String playlistID;

					playlist = (Playlist)parcelable;

					playlistID = playlist.getId();

					// Absent IDs default to 0. getStringArray below needs each ID to name a
					// string-array resource and throws Resources.NotFoundException otherwise.
					final int filesResID =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

					final int titlesResID =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResID =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResID =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);

					// An empty filename turns saving off, but a null one does not: with the flag
					// set, a null filename reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist;

					// A cancel received before this request was dequeued stops the expand before
					// any resources are read.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.getId() );

						expandedPlaylist = null;
					}
					else if(playlist != null)
					{
						final Resources resources = getResources();

						if(resources != null)
						{
							builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

							if(builder != null)
							{
								String[] files =
									resources.getStringArray(filesResID);

								String[] titles =
									resources.getStringArray(titlesResID);

								String[] descriptions =
									resources.getStringArray(descriptionsResID);

								String[] trackTypes =
									resources.getStringArray(trackTypesResID);

								// The expanded playlist keeps the original's ID, activity class
								// name, title, description, image and tracks, and then appends the
								// tracks built from the four resource arrays.
								expandedPlaylist = builder
									.setTitle(playlist.getTitle())
									.setDescription(playlist.getDescription())
									.setImage(playlist.getImage())
									.addTracks(playlist.getTracks())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
							else
							{
								expandedPlaylist = null;
							}
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}

					// The builder is checked first, so a cancel during build is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistID );
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if(expandedPlaylist != null)
						{
							// The expanded broadcast goes out before any save, so receivers get
							// the playlist even if the save then fails.
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(intent2);
						}

						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if(! cancelled)
					{
						// The cancelled test keeps the early-cancel path above from sending a
						// second error broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistID);
					}
				}
				else
				{
					// A request without a playlist has no ID to report, so its error broadcast
					// carries neither a filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and checks the inputs itself, so a null playlist
				// or filename is reported there.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				Parcelable parcelable = intent.getParcelableExtra(EXTRA_PLAYLIST);

				final Playlist playlist;

				if(parcelable == null)
					playlist = null;
				else
					playlist = (Playlist)parcelable;

				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread while the worker may still be inside loadPlaylist,
				// savePlaylist or build, so the flags are set here instead of waiting for the
				// queued intent.
				cancelled = true;

				if(serializer != null)
				{
					// Marks the current serializer as cancelled, whether it is loading or saving.
					serializer.state = CancelState.CANCELLED;
				}

				if(builder != null)
					builder.cancel();

				stopSelf();
			}
		}

		// Calling super enqueues the intent for onHandleIntent, so a cancel intent also reaches
		// it, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING, the serializer is left running. Otherwise a pending or
		// running load is cancelled, and a pending or running build is cancelled in either case.
		if(status != PlaylistStatus.SAVING)
		{
			if(serializer != null &&
				(serializer.isPending() ||
					serializer.isRunning()))
			{
				serializer.state = CancelState.CANCELLED;
			}
		}

		if(builder != null && (builder.isPending() || builder.isRunning()))
			builder.cancel();

		super.onDestroy();
	}

//-------------------------------------------------------------------------

}

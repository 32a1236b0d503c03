/*
 * Loads, expands and saves playlists one request at a time on an IntentService worker thread,
 * reporting each outcome by broadcast and storing the current stage in shared preferences. CANCEL
 * is caught in onStartCommand on the main thread, so it can act while earlier queued work is still
 * running; LOAD, EXPAND and SAVE are handled in onHandleIntent. Loading reads a file through a
 * PlaylistSerializer and checks the saved timestamp against a maximum age. Expanding fills a
 * PlaylistBuilder from four string-array resources and can chain into a save. The flag, builder,
 * serializer and status are volatile fields shared between the main thread and the worker.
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

public class Radio56197_PlaylistManager extends IntentService {

	/**
	 * Set to true only by handleCancelling on the main thread and read by the worker; no code here
	 * sets it back to false.
	 */
	private volatile boolean cancelled; 

	/**
	 * Hold the job in progress so handleCancelling and onDestroy can reach it; each expand, load
	 * or save replaces the previous instance.
	 */
	private volatile PlaylistBuilder builder;	
	private volatile PlaylistSerializer serializer;	

	/**
	 * In-memory copy of the last status; setStatus also persists it so the static helpers can read
	 * it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio56197_PlaylistManager() {
		super(Radio56197_PlaylistManager.class.getSimpleName());				
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();			

			// This runs before the intent is queued, so cancellation does not wait behind pending
			// work; the intent is still passed to super and later reaches onHandleIntent, where it
			// does nothing.
			if (ACTION_CANCEL.equals(action)) {
				handleCancelling();
			}
		}	    

		return super.onStartCommand(intent, flags, startId);
	}



	/**
	 * The flag is raised first so worker checks that do not involve the serializer or builder
	 * still see the cancellation; the serializer is cancelled through its state field, the builder
	 * through cancel().
	 */
	private void handleCancelling() {
		cancelled = true;
		
		if (serializer != null) {
			serializer.state = CancelState.CANCELLED;
		}
		if (builder != null) {
			builder.cancel();
		}
				
		stopSelf();
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to complete
		if (status != PlaylistStatus.SAVING) {
			if (serializer != null && (serializer.isRunning() || serializer.isPending())) {
				serializer.state = CancelState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {

					Playlist loadedPlaylist = loadSavedPlaylist(filename, maxAge);

                    // Any of the three cancellation sources wins over a result, so even a playlist
                    // that was read is reported as a CANCELLED_LOADING error.
                    if (cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                    else {
						if (loadedPlaylist != null) {
							broadcastLoaded(loadedPlaylist, filename);
						}
						else {
							// loadSavedPlaylist has already set the reason, for example STALE or
							// NOT_FOUND, and broadcastNotLoaded carries it in EXTRA_STATUS.
							broadcastNotLoaded(filename);
						}
					}
				}
				else {
					// A missing or empty filename never reaches the serializer.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				if (playlist != null) {
					String playlistId = playlist.getId();
				
					// Each id defaults to 0 when the extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);				
				
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the chained save even when the flag is true.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expandedPlaylist = handleExpanding(playlist, playlistId, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				
					// Builder cancellation is checked before the result, so a cancelled build
					// reports CANCELLED_EXPANDING.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					}
								
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);					
						broadcastExpanded(expandedPlaylist);
					
						// The status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}					
					}
				
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// savePlaylist rejects a null playlist or a null or empty filename and broadcasts
				// ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand(), as this method only runs once the queued work is done
			}
		}
	}

	/**
	 * Returns null after broadcasting a cancellation error, or when no resources are available.
	 * The builder is stored in the field before build() runs, so handleCancelling can cancel it
	 * mid-build. addTracks receives the four arrays read from the given resource ids.
	 */
	private Playlist handleExpanding(Playlist playlist, String playlistId, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		}
		else if (playlist != null) {
			Resources resources = getResources();
			if (resources != null) {
				builder = new PlaylistBuilder(playlistId, playlist.getActivityClassName());
				if (builder != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expandedPlaylist = builder.setTitle(playlist.getTitle())
							.setDescription(playlist.getDescription())
							.setImage(playlist.getImage())
							.setPlaylistMode(playlist.getPlaylistMode())
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		return expandedPlaylist;
	}

    /**
     * Returns the playlist only when the load succeeded and the age check passed, and sets the
     * status on every path except a cancelled serializer. For example, with the default 86,400,000
     * ms and a file saved 25 hours earlier, diff is 90,000,000, so the status becomes STALE and
     * null is returned. A negative diff, meaning a timestamp later than now, is also treated as
     * stale.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null;

        serializer = new PlaylistSerializer();

        if (serializer != null) {
            try {
                long now = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!serializer.isCancelled() && !serializer.hasFailed()) {
                    long diff = now - serializer.timestamp;

                    // a non-positive max age accepts a playlist of any age
                    if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = serializer.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (serializer.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

    /**
     * The field is replaced with the save's serializer, so a later cancel targets the save.
     * Exactly one broadcast is sent: saved on success, or an error with the filename on any
     * rejection or IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveFailure = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            serializer = new PlaylistSerializer(playlist);

            if (serializer == null) {
                return;
            }
            try {
                serializer.save(this, filename);
                saveFailure = false;
                setStatus(PlaylistStatus.SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saveFailure) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            broadcastSaved(filename);
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * once this returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			if (edit != null) {				 
				edit.putString(STATUS, status.name());
				edit.commit();
			}
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and load errors apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST, playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
			sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(intent);
	}

	/**
	 * Filename and id are added only when non-null, so receivers must allow for either extra being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// 24 hours
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public static final String EXTRA_PLAYLIST = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_FILENAME = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String ACTION_LOAD = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.CANCEL";	

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand can chain into a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {		
		PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.SAVING ||	status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);		
		return status == PlaylistStatus.EXPANDING;
	}

	public static final String ACTION_SAVED = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_LOADED = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_NOT_LOADED = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_EXPANDED = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.ERROR";
}

/*
 * Shows a radio station list, plays its tracks through a bound AudioService and keeps the controls
 * in step with it. onCreate builds the playlist from resource arrays or, when those describe an
 * expandable playlist, asks the playlist manager service to load or expand it and waits for its
 * broadcast. onStart binds and registers receivers that write into the package-visible fields
 * (audioService, playlist, seekBar, controlsHider, statusText). onStop saves, unbinds, unregisters
 * and drops cached views, so the two stay paired. Buttons and menus send playback intents, change
 * shuffle and repeat, share, set sounds and manage downloads; track info dialog state survives
 * recreation through the bundle.
 */
package com.mivorio.dev283381.app336264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Radio56201 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog for each and onPrepareDialog
	 * fills it.
	 */
	private final static int DIALOG_DEVELOPER_INFO = 0;
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_LOADING_TRACK_INFO = 3;
	/**
	 * Name given to every playlist this screen builds, in onCreate and in expandPlaylist.
	 */
	private final static String PLAYLIST_ID = "Radio56201/radio_playlist_336264_283381_56201";
	/**
	 * File the playlist manager loads from, saves to, and writes after expanding.
	 */
	private final static String PLAYLIST_FILENAME = "Radio56201_playlist.json";

	/** Defines the type of player to use. */
    private PlayerType playerType = PlayerType.STREAM;
    
    /** Toast */
    private Toast toast = null;

    /**
     * List scroll state read back in onRestoreInstanceState, then applied once and cleared in
     * onResume.
     */
    private Parcelable listState;
	PendingLoader trackLoader;
	
	/** Set to true if bound to the {@link AudioService} */
	boolean serviceBound = false;
	/**
	 * Set when onStart calls bindService, so onStart does not bind again before the connection
	 * reports back; onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/** Reference to the {@link AudioService} to which we are bound */
	AudioService audioService = null;
	
	/** Reference to the {@link AudioCacheService} to which we are bound */ 
	AudioCacheService audioCacheService = null;
	/** Whether the cache service is bound */
	boolean cacheBound;

	/** Part of the play controls */
	private ImageButton playButton;

	/** Part of the play controls */
	private ImageButton pauseButton;

	/** Part of the play controls */
	private ImageButton stopButton;	
	
	/** Receive status updates from the audio service. */
	private Radio56201$AudioServiceReceiver audioServiceReceiver;
	
	/** Receive status updates from the set ringtone service. */
	private Radio56201$SetRingtoneReceiver ringtoneReceiver;
	
	/** The theme index in use */
	int themeIndex = -1;

	/** 
	 * Is setting ringtone enabled? true: show ringtone options; false: hide and disable.
	 * 
	 * @see #setAsSound(int, int)
	 */
	private boolean ringtoneEnabled = false;

	/** 
	 * Is setting notification sound enabled? true: show notification sound options; false: hide and disable.
	 * 
	 * @see #setAsSound(int, int)
	 */	
	private boolean notificationEnabled = false;
	
	/** 
	 * Is setting alarm sound enabled? true: show alarm sound options; false: hide and disable.
	 * 
	 * @see #setAsSound(int, int)
	 */	
	private boolean alarmEnabled = false;
	
	/** 
	 * Is sharing track name enabled? true: show share options; false: hide and disable.
	 */	
	private boolean shareEnabled = true;

	/** Is the share action provider in the options menu enabled? */
	private boolean shareProviderEnabled = false;

	boolean restartPending = false;
	
	/** Seek bar to set or monitor current position */
	SeekBar seekBar;
	
	boolean resumeOnStart;

	/** Handy handler for things like launching runnables from the main thread */
	private final Handler handler = new Handler();
	
	/** Connection to the audio playback service */
	private ServiceConnection audioConnection = new PlaybackServiceConnection(this);
	
	/** Connection to the download service */
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);

	/** Used to update the elapsed time */
	TextView currentTimeView;
	
	/** Used to update track title */
	private TextView trackTitleView;
	
	private ImageView artView;
	
	/**
	 * Blinks the time while paused: blinking is turned on on Paused, and off on Preparing, Stopped and
	 * Playing, by the audio service receiver.
	 */
	ProgressTicker controlsHider = new ProgressTicker(new IconBlinkTask(this));
	
	/** Updates the current position */
	Runnable positionUpdater = new ProgressUpdater(this);

	/** The current playlist */
	Playlist playlist;

	/**
	 * Created and registered in onStart, unregistered and cleared in onStop.
	 */
	private Radio56201$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop if present.
	 */
	private CacheSyncTask loadTask;

	private boolean retainingInstance;
	
	/**
	 * True when the refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then starts it. Kept in the saved bundle.
	 */
	private boolean progressRunning;

	/**
	 * Whether the options menu keeps its refresh action; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True when the resource arrays describe a playlist that needs expanding. Only then do
	 * onRestart and onStop reload or save through the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * Last text passed to setTrackTitle. The receivers compare it with the no-track string, and
	 * the bundle keeps it across recreation.
	 */
	String statusText;
	
	/**
	 * Label for a RingtoneManager sound type, used in setAsSound's messages; any other value
	 * throws IllegalArgumentException.
	 */
	private String soundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Builds share text for an item: the title with artist, album and year in parentheses, then
	 * the URI when the item allows sharing it. The whole is formatted into the listening-to
	 * string.
	 */
	private String describeItem(AudioItem item) {
		// A null item keeps the description empty, so the result is the listening-to text
		// formatted with an empty string.
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				// Details in parentheses skip missing parts. Title Song with artist A and year
				// 1999 but no album gives Song (A, 1999); with only an album it gives Song
				// (Album).
				if (haveArtist || haveAlbum || haveYear) {
					StringBuilder builder = new StringBuilder(description);
					builder.append(" (");
					if (haveArtist) {
						builder.append(artist);
						if (haveAlbum) {
							builder.append(", ").append(album);
						}
						if (haveYear) {
							builder.append(", ").append(year);
						}
					}
					else if (haveAlbum) {
						builder.append(album);
						if (haveYear) {
							builder.append(", ").append(year);
						}
					}
					else if (haveYear) {
						builder.append(year);
					}
					
					builder.append(")");
					description = builder.toString();
				}
				
				// The URI goes after the parenthesised details and is separated by a space.
				if (item.shouldShareUri()) {
					StringBuilder builder = new StringBuilder(description);
					if (description.length() > 0) {
						builder.append(" ");
					}
					builder.append(item.getUri());
					description = builder.toString();
				}
			}
			else {
				// With no title the URI stands alone, and no details or second URI are added; with
				// neither title nor URI the description stays empty.
				String name = item.getUri();
				if (name != null && name.length() > 0) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Each refusal shows a long toast and stops: no mounted external storage, no playlist, an
	 * invalid index, a live stream, or a ringtone on a device without phone service. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(final int position, final int mode) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
        	if (playlist != null) {
        		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        		if (item != null) {
        			if (item.getSource().isLiveStream()) {
                		Toast.makeText(this
                				, getString(R.string.unable_to_set_live_stream, soundTypeName(mode))
                				, Toast.LENGTH_LONG
                				).show();
        			}
        			else {
	        			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	        			// A missing TelephonyManager counts as able. PHONE_TYPE_NONE blocks only
	        			// ringtones, so notification and alarm sounds still go through.
	        			boolean canSetRingtone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	        			
	        			if (!canSetRingtone && mode == RingtoneManager.TYPE_RINGTONE) {
	        				Toast.makeText(this
	        						, R.string.unable_to_set_ringtone_on_wifi
	        						, Toast.LENGTH_LONG
	        						).show();
	        			}
	        			else {
		        			Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
		        			intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
		        			intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);
	        			}
        			}
        		}
        		else {
        			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    			}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();        		
        	}
        }
        else {
    		Toast.makeText(this
    				, getString(R.string.unable_to_set_no_external_storage, soundTypeName(mode))
    				, Toast.LENGTH_LONG
    				).show();        	
        }
    }
	
	/**
	 * Asks the playlist manager to read the saved playlist file, passing the largest age in
	 * milliseconds it may accept. The answer arrives as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.LOAD", null, this, Radio56201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Refreshes the list data from the playlist.
	 * <p>
	 * If the adapter already exists, sets the playlist in the adapter.<br/>
	 * If the adapter doesn't exist, creates it.
	 * </p>
	 * @param list
	 */
	void refreshList(ListView list) {
		// A null list does nothing. The first call creates the adapter; later calls hand the
		// current playlist to the existing one.
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56201));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restores the scroll saved by savePosition; with nothing saved, both values default
			// to 0, the top of the list.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
	            int position = preferences.getInt("listIndex", 0);
	            int top = preferences.getInt("listTop", 0);
	            getListView().setSelectionFromTop(position, top);
	 		}
		}
	}

	/**
	 * Sets or clears shuffle mode.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toast) {
		// The screen's playlist and the service's may be different objects, so each is changed.
		// The PLAYLIST_MODE value stored below is not what currentPlaybackOrder reads; it takes
		// the mode from the playlist or the service.
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(mode);
		}
		
		// Save changes to shared prefs
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				// Write the value
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}
	
	/**
	 * Sets or clears repeat mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		// The service is told directly and the screen's playlist is changed too. The REPEAT_MODE
		// value stored below is what the repeat button reads to pick the next mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);			
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		// Save changes to shared prefs
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				// Write the value
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Just shows a transient message to the user. Does nothing if message is null or has length 0.<br/>
	 * @param message The message to display to the user.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		
		// One Toast is created and reused, so each message replaces the text of the same toast
		// object.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Updates the play/pause buttons.<br/>
	 * Shows the play button when paused, shows the pause button when playing.<br/>
	 * @param playing <code>true</code> if the playlist is playing, otherwise <code>false</code>.
	 */
	void updatePlayPauseButtons(boolean playing) {
        // Playing counts only for this playlist. With the service on another playlist or unbound,
        // the play button shows and pause hides even when true is passed.
        playing = playing && isPlayingThisPlaylist();
		// Buttons are looked up on first use and kept.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}            	
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);            		
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}            	
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);            		
			}
		}
	}

	/** Returns true if the given uri has a file in the audio cache. */
	boolean isCached(String uri) {
		// False without a bound cache service or for a null or empty URI. Otherwise it checks for
		// a file at the path the cache service gives for the URI.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
	boolean isTrackInUse(String key) {
		// Compares the URI of the service's current item with the key; false while unbound or when
		// nothing is current.
		AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
		return item != null && item.getUri().equals(key);
	}

	/** The cache service was lost: the screen drops its reference to it. */
	void resetCacheState() {
		audioCacheService = null;
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the hand-over, so the service receives the playlist with
			// this track current.
			playlist.setCurrentIndex(position);
        }
			
		// The adapter row at the same position must hold an item; nothing is sent when it is null
		// or the service is unbound.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			
			// start the service, tell it to play the media item
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view makes the next updateNowPlaying write the service's
			// now-playing text, since it sets the title only while this view is null.
			trackTitleView = null;

	        // connect to the service, so we can talk back and forth while it plays
	        if (!serviceBound) {
	        	// The play intent doubles as the bind intent when not yet bound; once bound, the
	        	// display updates straight away.
	        	bindRequested = true;
	        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        }
	        else {
	            updateNowPlaying();        	
	        }
		}
	}

	void setCurrentTime(String text) {
		// get the duration view
		if (currentTimeView == null) {
			// Looked up on first use and kept in the field the receivers also read.
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		// fill it with text
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	void setTrackTitle(String text) {
		// statusText is set even if the view is missing, so the text is still saved to the bundle
		// and compared by the receivers.
		statusText = text;
	
		// get the track title view
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
	
		// set the text
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void expandPlaylist() {
		// The playlist sent is an empty template carrying the name, order and owner. The manager
		// fills it from the resource arrays, saves it and broadcasts it back as expanded.
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.EXPAND", null, this, Radio56201_PlaylistManager.class);
		Playlist tmplist = new PlaylistBuilder(this)
			.setName(PLAYLIST_ID)
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(currentPlaybackOrder())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		if (tmplist != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", tmplist);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56201_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56201_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56201_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56201_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Hidden again by the expanded broadcast or by an expansion error.
			showRefreshProgress();
		}
		else {
			// If the template cannot be built, the list is redrawn from the current playlist.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Returns the playlist's mode, else the audio service's mode, else SEQUENTIAL.
	 */
	final PlaylistMode currentPlaybackOrder() {
		// Order of preference: the screen's playlist, then the service's mode, then SEQUENTIAL.
		// With no playlist and a bound service in SHUFFLE, the result is SHUFFLE.
		PlaylistMode mode = null;
		if (mode == null) {
			// use playlist mode
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			// or audio service mode
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			// or default to No playlist mode, SEQUENTIAL
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/** 
	 * Saves the current list position.
	 */
	private void savePosition() {	
		// First visible row and its pixel offset from the top; an empty list gives offset 0.
		// refreshList reads both back.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putInt("listIndex", listIndex);
				ed.putInt("listTop", top);
				
				// Playback state name and current index are stored only when a playlist exists.
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlaybackState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				ed.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// True only when bound, with a playlist, and that playlist matches the service's.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private Intent buildShareIntent() {
		// Tries in turn what the active service is playing, then the playlist's current item, then
		// the app title.
		String toShare = "";
        
		// get name of current track
		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			// The no-track placeholder is not shared; in that case only the URI is added, when the
			// item allows it.
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				toShare = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				StringBuilder builder = new StringBuilder(toShare);
				if (toShare.length() > 0) {
					builder.append(" ");
				}
				builder.append(item.getUri());
				toShare = builder.toString();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			toShare = describeItem(playlist.getCurrentItem());
		}
		
		// if all that fails just share a static message
		if (toShare.length() == 0) {
			toShare = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
		}
		
		// create the intent
		Intent intent =  new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, toShare);
		
		return intent;
	}

	private MenuItem refreshMenuItem;
	
	/** Shows the refresh action progress bar. If the action does not exist, progress
	 *  will start when the action is created.  */
	private void showRefreshProgress() {
		// With the menu item present, the progress view replaces it now and nothing is pending.
		// Otherwise the flag makes onCreateOptionsMenu start it later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		}
		else {
			progressRunning = true;			
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Also clears any pending start, so progress requested before the menu existed is not
		// started later.
		progressRunning = false;
	}

	/** The repeat mode handed to the service: OFF, as every playlist built or loaded here has. */
	static RepeatMode currentRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Called when the service is found paused on this playlist after binding: the controls take
	 * the paused state, as the receivers do on Paused.
	 */
	void resumePlayback() {
		if (controlsHider != null) {
			controlsHider.startBlinking();
		}
	}

	/** The track info lookup is over: its item and task are dropped. */
	void clearDialogState() {
		gettingInfoItem = null;
		audioTask = null;
	}

	/** A new track info dialog starts scrolled to the top. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void refreshTrackInfoViews() {
		// removeDialog discards the cached dialog, so onCreateDialog inflates a fresh view and
		// onPrepareDialog fills it.
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** Updates UI stuff to reflect what's playing. */
	final void updateNowPlaying() {
        // Acts only when the bound service plays this playlist; an inactive service shows 0:00.
        if (audioService != null && isPlayingThisPlaylist()) {
            // display info about the current track
    		if (audioService.isActive()) {
    			// The title is taken from the service only while no title view is cached;
    			// playTrack clears the cache to force this.
    			if (trackTitleView == null) {
    				setTrackTitle(audioService.getNowPlayingText());
    			}
    			
    			int duration = audioService.getPosition();
    			// A position of -1 shows 0:00.
    			if (duration != -1) {
    				setCurrentTime(DurationFormat.formatMillis(duration));
    			}
    			else {
    				setCurrentTime("0:00");
    			}
    			
				// If we're playing, start the progress update.
    			if (audioService.isPlaying() && currentTimeView != null) {
    				// positionUpdater runs one second later, while the service is playing and the
    				// time view exists.
    				currentTimeView.postDelayed(positionUpdater, 1000);
    			}
            }
            else {
            	setCurrentTime("0:00");
            }
    		
    		updatePlayPauseButtons(audioService.isPlaying());
        }
	}
	
	final void savePlaylist() {
		// Sends the current playlist to the manager, which writes it to the playlist file.
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.SAVE", null, this, Radio56201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		default:
    			// Every request code goes to the superclass.
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    	}
	}

	@Override
	public void onBackPressed() {
		// The session tracker hears about the back press before the superclass handles it.
		SessionTracker.onBackPressed(this);
	    super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the playlist to the service and starts its current track, or index 0
			// without a playlist. The intent carries the same player type value as the bind intent
			// in onStart.
			if (id == R.id.play) {
		        if (audioService != null) {
					audioService.setPlaylist(playlist);
		        	audioService.refreshPlaylist();
		            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		            intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
		            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
		            startService(intent);
		        }
			}
			else if (id == R.id.pause) {
		        if (audioService != null) {
		            // Pause and stop go to the service only while bound, and apply to whatever it
		            // is playing.
		            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
			}
			else if (id == R.id.stop) {
		        if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
			}
			else if (id == R.id.prev) {
	        	// When the service plays this playlist, it moves itself. Otherwise only the
	        	// screen's playlist moves its current index and the list is redrawn; no playback
	        	// starts.
	        	if (isPlayingThisPlaylist()) {
	            	Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
	        	else if (playlist != null) {
	        		playlist.moveToPrevious();
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if (id == R.id.next) {
	        	if (isPlayingThisPlaylist()) {
	            	Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
	        	else if (playlist != null) {
	        		playlist.moveToNext(AdvanceReason.MANUAL);
	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			if (adapter != null) {
	    				adapter.notifyDataSetChanged();
	    			}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else if (id == R.id.indicator_shuffle_box) {
	        	// Toggles between shuffle and sequential based on the current mode.
	        	PlaylistMode mode = currentPlaybackOrder();
	        	// Any mode other than SEQUENTIAL turns shuffle off.
	        	if (mode == PlaylistMode.SEQUENTIAL) {
	        		setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	        	}
	        	else {
	        		setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	        	}
	        }
	        else if (id == R.id.indicator_repeat_box) {
                // The saved repeat mode decides the next mode in the cycle.
                switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
	                // The cycle is OFF to ONE_TRACK to ALL_TRACKS to OFF. With no saved value the
	                // mode counts as OFF, so the first tap turns on one-track repeat. A stored
	                // name that is not a RepeatMode makes valueOf throw.
	                case OFF: {
	                	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                	break;
	                }
			
	                case ONE_TRACK:
			        {
	                	setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                	break;
			        }
	                case ALL_TRACKS:
			        {
	                	setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
	                	break;
			        }
                }
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		
		// The item id is the adapter row set by onCreateContextMenu, and -1 goes to the
		// superclass. Adding listOffset turns the row into a playlist index, e.g. row 3 with
		// offset 0 is index 3.
		int relativePosition = item.getItemId();
		if (relativePosition != -1) {
			int index = listOffset + relativePosition;
			switch (item.getGroupId()) {
				case GROUP_TRACK_INFO: {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(index);
						if (listItem != null) {
							listItem.getSource().isLiveStream();
		
							// show the dialog
							gettingInfoItem = listItem;
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				}
				case GROUP_RINGTONE: {
					// Each sound type is applied only while its menu option is enabled.
					if (ringtoneEnabled) {
						setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				}
				case GROUP_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				}
				case GROUP_ALARM_SOUND: {
					if (alarmEnabled) {
						setAsSound(index, RingtoneManager.TYPE_ALARM);
					}					
					break;
				}
				case GROUP_SHARE: {
					if (shareEnabled) {
						// Shares the chosen row's description, not the playing track; a
						// zero-length description falls back to the app title.
						Intent intent = null;
						String toShare = "";
						if (playlist != null) {
							AudioItem listItem = playlist.getItem(index);
							if (listItem != null) {
								toShare = describeItem(listItem);
								if (toShare.length() == 0) {
									toShare = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
								}						
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, toShare);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();							
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
				
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case GROUP_CURRENTLY_PLAYING:
				// Both groups play the row's track.
				case GROUP_PLAY_THIS_TRACK: {
					playTrack(index);
					break;
				}
				case GROUP_STOP_NOW: {
					// Only the row that is the service's current track on this playlist can be
					// stopped; other rows are ignored.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
			            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			            startService(intent);
					}
					break;
				}
				case GROUP_PAUSE_THIS_TRACK: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
			            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			            startService(intent);
					}
					break;
				}
				case GROUP_STOP_AND_CLEAR_THIS_TRACK: {
					if (audioService != null && playlist != null) {
						// When this row is playing, the service is stopped directly. The row's
						// cached progress is reset to 0 when the cache service is bound, and the
						// list is redrawn only when something changed.
						boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						boolean updated = false;
						if (playing) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.stop();
							
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							}
							
							updated = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
								updated = true;
							}
						}
						
						if (updated) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case GROUP_CANCEL_DOWNLOAD: {
		        	// Cancels by URI and needs a bound cache service.
		        	if (playlist != null && audioCacheService != null) {
		        		AudioItem listItem = playlist.getItem(index);
		        		if (listItem != null) {
		        			audioCacheService.cancelDownload(listItem.getUri());
		        		}
		        	}
					break;
				}
				case GROUP_DOWNLOAD_AND_PLAY: {
		        	if (playlist != null) {
		        		AudioItem listItem = playlist.getItem(index);
		        		// Only cacheable, non-live items download. A bound cache service is called
		        		// directly; otherwise the request goes by intent, with AUTOPLAY true here
		        		// so playback follows.
		        		if (listItem != null && listItem.isCacheable() && !listItem.getSource().isLiveStream()) {
		        			if (audioCacheService != null) {
		        				audioCacheService.startDownload(listItem.getUri(), false, true);
		        			}
		        			else {
		        				// Start download through the download service
		        		        Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		        		        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", listItem.getUri());
		        		        intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
		        		        startService(intent);
		        			}
		        		}
		        	}
					break;
				}
				case GROUP_DOWNLOAD_THIS_TRACK: {
		        	if (playlist != null) {
		        		AudioItem listItem = playlist.getItem(index);
		        		// Same as download-and-play, but without autoplay.
		        		if (listItem != null && listItem.isCacheable() && !listItem.getSource().isLiveStream()) {
		        			if (audioCacheService != null) {
			        			audioCacheService.startDownload(listItem.getUri(), false, false);
		        			}
		        			else {
		        				// Start download through the download service
		        		        Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		        		        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", listItem.getUri());
		        		        intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
		        		        startService(intent);
		        			}
		        		}
		        	}
					break;
				}
				case GROUP_DELETE_DOWNLOADED_TRACK: {
		        	if (playlist != null) {
		        		AudioItem listItem = playlist.getItem(index);
		        		if (listItem != null) {
		        			// Deletes through the bound cache service, or by a DELETE intent to it
		        			// when not bound.
		        			if (audioCacheService != null) {
		        				audioCacheService.deleteCachedFile(listItem.getUri());
		        			}
		        			else {
		        				// Tell the download service to delete the file
		        		        Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
		        		        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", listItem.getUri());
		        		        startService(intent);
		        			}
		        		}
		        	}
					break;
				}
				default: {
					// Unknown groups go to the superclass and skip the handled flag.
					return super.onContextItemSelected(item);
				}
			}
			
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean showTrackInfoDialog = false;
	
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The controls stub becomes the radio controls layout. NO_ID keeps the inflated root's
			// own id, and a failed inflate hides the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
    	}            	
		if (playButton != null) {
			// Play, pause and stop clicks go to this screen's onClick.
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
    	}            	
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
    	}            	
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		if (themeIndex == -1) {
			// The theme is read once per instance, since the field starts at -1.
			themeIndex = ThemeHelper.getThemeColor(this);
		}
	
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeIndex);
		}
		
		ListView list = getListView();
		// A long press on a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(list);
		
		View v = findViewById(R.id.background_frosting);
		if (v != null) {
			// Alpha 127 of 255 makes the dark grey (51, 51, 51) backdrop about half transparent.
			v.setBackgroundColor(Color.argb(127, 51, 51, 51)); 
		}
	
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			gettingInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved lookup item means a track info lookup was in progress. When the playlist is
			// loaded below, it also makes the load ask for maxAge 0.
			showTrackInfoDialog = gettingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
			
			// The saved title is shown at once, before any playlist arrives.
			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressRunning = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
		}
		
		// A manager that is still busy is not asked again. On a fresh start the flags are computed
		// here, and a running expansion shows the progress.
		if (Radio56201_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this
						, R.array.Radio56201_track_types
						, R.array.Radio56201_track_files);
			}
			if (Radio56201_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();						
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this
					, R.array.Radio56201_track_types
					, R.array.Radio56201_track_files);

			// Expandable playlists come from the manager, with maxAge 0 when track info was
			// involved, else 86400000 ms (one day). Others are built directly from the resource
			// arrays.
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showTrackInfoDialog ? 0 : 86400000L);
			}
			else {
				// Build the playlist from the resources
				playlist = new PlaylistBuilder(this)
						.setName(PLAYLIST_ID)
						.addTracks(this
								, R.array.Radio56201_track_files
								, R.array.Radio56201_track_titles
								, R.array.Radio56201_track_descriptions
								, R.array.Radio56201_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(currentPlaybackOrder())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				// The list shows the built playlist straight away; expandable playlists fill it
				// later from the receiver.
				refreshList(list);
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu item id is the row position, not the playlist index; onContextItemSelected adds
		// listOffset again.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int relativePosition = adapterInfo.position;
		int index = relativePosition + listOffset;
	
		// Rows outside the playlist get no extra items, and the track info entry needs a non-null
		// item.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(GROUP_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				menu.add(GROUP_RINGTONE, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(GROUP_NOTIFICATION_SOUND, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(GROUP_ALARM_SOUND, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(GROUP_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * Group ids that onContextItemSelected switches on; each must stay distinct.
     */
    final static int GROUP_RINGTONE = 1;
    final static int GROUP_NOTIFICATION_SOUND = 2;
    final static int GROUP_ALARM_SOUND = 3;
    final static int GROUP_SHARE = 4;
    final static int GROUP_TRACK_INFO = 6;
    final static int GROUP_DOWNLOAD_AND_PLAY = 11;
    final static int GROUP_DOWNLOAD_THIS_TRACK = 12;
    final static int GROUP_CANCEL_DOWNLOAD = 13;
    final static int GROUP_PLAY_THIS_TRACK = 14;
    final static int GROUP_CURRENTLY_PLAYING = 15;
    final static int GROUP_PAUSE_THIS_TRACK = 16;
    final static int GROUP_STOP_NOW = 17;
    final static int GROUP_STOP_AND_CLEAR_THIS_TRACK = 18;
    final static int GROUP_DELETE_DOWNLOADED_TRACK = 19;

    /** Handles track info requests */
	AudioItem gettingInfoItem;

	/** Contains track info while displaying the track info dialog */
	String trackInfoTitle;
	
	/** Contains track info while displaying the track info dialog */
	String trackInfoAlbum;
	
	/** Contains track info while displaying the track info dialog */
	String trackInfoArtist;
	
	/** Contains track info while displaying the track info dialog */
	String trackInfoYear;
	
	/** Contains track info while displaying the track info dialog */
	String trackInfoShoutcast;

	/** Contains track info while displaying the track info dialog */
	String trackInfoDescription;
	
	/** Contains the currently displayed track info dialog, so we can refresh it if needed */
	private View trackInfoView;
	
	/** Used to get track info */
	TrackInfoTask audioTask;

	/** Saved scroll position */
	int trackInfoScrollY;

	/** Saved dialog state */
	boolean showingTrackInfo;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	final static String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String BUNDLE_STATUS_TEXT = "StatusText";

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		
		switch (id) {
			case DIALOG_DEVELOPER_INFO: {
				result = DialogFactory.create(this);
				break;
			}
			case DIALOG_LOADING_TRACK_INFO: {
				// Indeterminate progress shown while the lookup started in onPrepareDialog runs;
				// CancelSearchListener handles cancelling.
				ProgressDialog progress = new ProgressDialog(this);
				result = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new CancelSearchListener(this));
				break;
			}
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new ClickFlagListener(this))
					.setOnCancelListener(new CancelFlagListener(this))
					.create();
				break;
			}
			default: {
				result = super.onCreateDialog(id);
				break;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// Set the share action
		if (shareProviderEnabled) {
		    MenuItem item = menu.findItem(R.id.share);
	    	if (item != null) {
	    		// The provider gets the share intent built at the time the menu is created.
	    		ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	    		actionProvider.setShareHistoryFileName("share_history.xml");
	    		actionProvider.setShareIntent(buildShareIntent());
	    	}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The default menu is added after the screen's menu, so its refresh item can be found
		// below.
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// Enable or disable the refresh action
	    if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (refreshMenuItem != null) {
	    		// Progress requested before the menu existed starts now; showRefreshProgress
	    		// clears the pending flag.
	    		if (progressRunning) {
					showRefreshProgress();
				}
	    	}
		}
		else {
			// Without a refresh action no item is kept, so showRefreshProgress only sets the
			// pending flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);
		super.onDestroy();
	
		AudioService serviceTmp = audioService;
		// Cancels a running track info lookup and drops the service reference; onStop handles
		// unbinding.
		if (audioTask != null) {
			audioTask.cancel(true);
			audioTask = null;
		}
		
		gettingInfoItem = null;
		audioService = null;
		
		if (artView != null) {
			// Drawables are released from the art view.
			artView.setImageDrawable(null);
			artView.setBackgroundDrawable(null);
			artView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// listOffset turns the row into a playlist index; negative results are ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem actionMenuItem) {
		boolean handled = false;
		
		switch (actionMenuItem.getItemId()) {
			case R.id.stop: {
		        if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
		        }
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saving the scroll first lets refreshList restore it when the expanded playlist
				// comes back.
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.share: {
				startActivity(buildShareIntent());
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				// Shuffle items leave handled false, so ThemeHelper and the superclass also see
				// them.
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items apply, and count as handled, only with a playlist.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService audioServiceTmp = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
	
		// Unhandled items go to ThemeHelper first, then to the superclass.
		return handled ? handled : ThemeHelper.handleMenuItem(this, actionMenuItem) ? true : super.onOptionsItemSelected(actionMenuItem);
	}

	/**
	 * Added to list row positions to get playlist indices.
	 */
	private int listOffset;

	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		// The list position is saved each time the screen pauses, for refreshList to restore.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView text;
				text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or missing title shows the no-title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					}
					else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading, line;
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional field hides its heading, line and text together when empty, so no
				// blank row is shown.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
				        ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				        if (scroller != null) {
				        	// Posted so the saved scroll is applied after layout.
				        	scroller.post(new ScrollToTask(this, scroller));
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (text != null) {
						text.setVisibility(View.GONE);					
					}
				}
			}
		}
		else if (id == DIALOG_LOADING_TRACK_INFO) {
			AudioItem listItem = gettingInfoItem;
			if (listItem != null) {
	    		// Live streams are looked up by URI with ItemLoadTask. The task is kept in
	    		// audioTask so onDestroy can cancel it.
	    		if (listItem.getSource().isLiveStream()) {
					gettingInfoItem = listItem;
		    		StreamInfoListener listener = new StreamInfoListener(this, listItem);
		    		ItemLoadTask task = new ItemLoadTask(listener);
		    		audioTask = task;
		    		task.execute(listItem.getUri());
	    		}
	    		else { 
					gettingInfoItem = listItem;
		    		TrackInfoListener listener = new TrackInfoListener(this, listItem);
		    		// Assets open a file descriptor from the app's assets, under the playlist
		    		// folder when one is set: folder stations with URI a.mp3 opens stations/a.mp3.
		    		// Other items use MetadataLoader on the URI.
		    		if (listItem.isAsset()) {
	    				AssetLoadTask task = new AssetLoadTask(listener);
	    				audioTask = task;
	    				try {
        					String filename = listItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
	    					if (folder != null && !"".equals(folder)) {
	    						filename = folder + "/" + filename;
	    					}
							task.execute(getAssets().openFd(filename));
						}
						catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and
							// ShowTrackDialogTask is posted to run after this call returns.
							e.printStackTrace();
							audioTask = null;
							gettingInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackDialogTask(this, listItem));
							}
						}
	    			}
	    			else {
	    				MetadataLoader task = new MetadataLoader(listener);
	    				audioTask = task;
	    				task.execute(listItem.getUri());	    			
	    			}
	    		}
			}
			else if (handler != null) {
				// With no item to look up, an error task is posted instead.
				handler.post(new ShowTrackInfoErrorTask(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists reload. EXPANDED status expands again, SAVED reloads a file up
		// to one day old, and other statuses do nothing.
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus status = Radio56201_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Stored here and applied in onResume.
		listState = savedInstanceState.getParcelable(listStateKey);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			// Applied once, then cleared so later resumes keep the user's scroll.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		SessionTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	private static final String listStateKey = "listState";
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save list position
		listState = getListView().onSaveInstanceState();
		// The list state is kept both in the bundle and in listState.
		outState.putParcelable(listStateKey, listState);
	
		// If retrieving info, save the item
		if (gettingInfoItem != null) {
			// An item under lookup is saved so onCreate can detect the interrupted lookup.
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, gettingInfoItem);
		}
		
		// If showing track info, save text and scroll position
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		// Scroll is read only from a showing dialog. Otherwise the bundle has no scroll key, and
		// onCreate defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		SessionTracker.onStart(this);
		// The theme is reapplied on each start.
		ThemeHelper.applyTheme(getSupportActionBar(), themeIndex);
	
		playerType = PodcastPreferences.getPlayerType(this);
		// If not bound and not requested, bind to the audio service
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        	
			// Bind with the extras
			Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }			

        // Each receiver is registered only when none exists, and onStop unregisters and clears it,
        // so registrations do not pile up.
        if (audioServiceReceiver == null) {
			// Register a receiver
	        IntentFilter statusFilter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
	        statusFilter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        statusFilter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
	        statusFilter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
	        statusFilter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
	        statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio56201$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, statusFilter);
	        }
        }
        
		if (ringtoneReceiver == null) {
			// Register to get update from SetRingtoneService
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56201$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
	
		if (playlistReceiver == null) {
			// Register to get update from the playlist manager
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio56201$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// audioService starts null and bindService connects asynchronously, so on a first start
		// this call does nothing.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
	
		// Expandable playlists are saved on stop unless the manager is already saving.
		if (playlistExpandable && !Radio56201_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (serviceBound) {
			// bindRequested is reset with serviceBound, so the next onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are dropped and looked up again later; the Stopped handler finds the seek
		// bar again.
		trackTitleView = null;
		seekBar = null;
		
		// Also clears any pending progress start.
		hideRefreshProgress();
		
		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioServiceTmp = audioService;
	}
}

/*
 * Runs the radio playlist screen: it lists the tracks, binds to the audio service and sends it
 * play, pause, stop and skip intents, and lets a track be shared, set as a sound or inspected. The
 * playlist is built from resource arrays or obtained from the playlist manager service, which
 * loads a saved copy or expands the sources and answers by broadcast. onCreate sets up views and
 * starts that work, onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters. The receivers share playlist, audioService and the cached views, and isPlayingHere
 * decides which service events concern this screen.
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
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Radio56217 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Bound to the thread that creates the activity; used to report track info failures from
	 * onPrepareDialog after that method returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 means the theme color has not been read yet; onCreate reads it once.
	 */
	int themeId = -1;
	
	AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new Radio56217CacheConnection(this);
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Receives a broadcast from SetRingtoneService telling us whether the ringtone was set
	private Radio56217$SetRingtoneReceiver setRingtoneReceiver;
	
	private Radio56217$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Null until onCreate builds it from resources or the playlist manager delivers one. The
	 * receivers replace it, and most methods check for null first.
	 */
	Playlist playlist;
	
	private Toast statusToast = null;
	boolean cacheAvailable;
	/**
	 * List scroll state set by onRestoreInstanceState and applied once in the next onResume, then
	 * cleared.
	 */
	private Parcelable listState;
	/**
	 * Added to list positions and menu item ids to turn them into playlist indexes; it keeps its
	 * initial 0 in this class.
	 */
	private int listOffset;
	private ServiceConnection audioServiceConnection = new Radio56217PlaybackConnection(this);
	/**
	 * The bound audio service or null; every use checks for null, and onDestroy drops it.
	 */
	AudioService audioService;
	boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart and playTrack do not bind twice before the
     * connection reports back. onStop clears both flags when it unbinds.
     */
    private boolean serviceBindRequested = false;

	/**
	 * These flags decide which context menu and action bar entries appear. With the values set
	 * here only the share entry is offered, and the share action provider is left out.
	 */
	private boolean alarmSoundAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean ringtoneAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareProviderEnabled = false;

    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean configurationChanging;	
    private View trackInfoView;
    /**
     * The track info fields are saved in onSaveInstanceState and read back in onCreate, so the
     * dialog's content and scroll position survive a recreation. onPrepareDialog fills dialog 2
     * from them.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata loader, if any; onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Looked up lazily by the receivers; onStop sets it to null so a recreated layout is found
     * again.
     */
    SeekBar seekBar;
    PendingLoader pendingLoader;
    boolean unusedFlag = false;
    
    private TextView trackTitleView;
    private ImageView albumArtView;
    TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Mirrors the title text and is saved across recreation. It is compared with the no-track
     * string to decide whether a stop clears the title.
     */
    String statusText;
	/**
	 * playlistExpandable says the playlist comes through the manager, and needRefreshAction keeps
	 * the refresh action in the menu. progressPending remembers a spinner request made before
	 * refreshMenuItem existed.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    
    // Started and stopped along with playback
    ProgressTicker controlsAutoHider = new ProgressTicker(new Radio56217BlinkRunnable(this));
    /**
     * Posted on the time view one second ahead by updateNowPlaying while the service plays.
     */
    Runnable progressUpdater = new Radio56217ProgressRunnable(this);
    
    // Receives a broadcast from PlaylistManager telling us the state of the playlist
    private Radio56217$PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Cancelled and dropped in onStop.
     */
    private RadioCacheRefreshTask playlistLoadTask;

	// Builds the text shared for the current track
	private Intent buildShareIntent() {
		String text = "";
		// An active service takes priority: its now-playing text goes into the listening-to
		// sentence unless it is empty or the no-track string. The item's URI is then appended
		// after a space when the item allows sharing it.
		if ((audioService != null) && (audioService.isActive())) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if ( text.length() > 0 ) { text += " "; }
				text += item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			text = describeTrack(playlist.getCurrentItem());
		}
		// When there is nothing to say, the text falls back to listening to the app's title.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text); 
		return intent;
	}

	/**
	 * Builds the title followed by whichever of album, artist and year exist, in parentheses. For
	 * example, title Intro, no album, artist Band and year 1999 give "Intro (Band, 1999)". An
	 * untitled item is described by its URI alone, and the result is wrapped in the listening-to
	 * string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.getTitle();
			if (trackDescription == null || trackDescription.length() <= 0) {
				String trackUri = item.getUri();
				if (trackUri == null || trackUri.length() <= 0) {
					trackDescription = "";
				} else {
					trackDescription = item.getUri();
				}
			} else {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear ) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", " + artist;
						}
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasArtist) {
						trackDescription += artist;
						if (hasYear) {
							trackDescription += ", " + year;
						}
					} else if (hasYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}

				// The URI is appended only for titled items, since an untitled one already shows
				// it.
				if (item.shouldShareUri()) {
					if ( trackDescription.length() > 0 ) { trackDescription += " "; }
					trackDescription += item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Checks in turn that external storage is mounted, the index is valid and the track is not a
	 * live stream; for ringtones it also checks that the device has phone service. Each failure
	 * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * sound type, and its answer comes back to SetRingtoneReceiver.
	 */
	private void setAsSound(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();

		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ?playlist.getItem(index) : null;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
				} else {
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// A missing telephony manager counts as a phone, so only a reported
					// PHONE_TYPE_NONE blocks ringtones.
					boolean isPhone = telephonyManager == null
							|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra(
								"com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the context menu have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays into a new
	 * playlist with this screen's name, shuffle mode and owner, and to save it afterwards. The
	 * result returns as a PLAYLIST_EXPANDED or ERROR broadcast, whose handling hides the spinner
	 * shown here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.EXPAND", null,
				this, Radio56217_PlaylistManager.class);

		String name = "Radio56217/radio_playlist_336264_283381_56217";
		Playlist playlist = new PlaylistBuilder(this)
				.setName(name)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaybackMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();

		if (playlist != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra(
					"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56217_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56217_track_titles);
			intent.putExtra(
					"com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56217_track_descriptions);
			intent.putExtra(
					"com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56217_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
					"Radio56217_playlist.json");
			intent.putExtra(
					"com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Prefers the screen's playlist, then the service's mode, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaybackMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode =  playlist.getPlaylistMode();
			} else {
				if( audioService != null ) {
					mode = audioService.getPlaylistMode();
				} else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist. It then
	 * scrolls to the first row and pixel offset saved by saveListPosition, both 0 if never saved.
	 */
	void updateListView(ListView lv) {
		if ( lv != null ) {
			if ( getListAdapter() == null ) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56217));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if ( settings != null ) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Asks the manager for the saved playlist file if it is no older than maxAgeMillisecs; for
	 * example, 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.LOAD", null, this,
				Radio56217_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
				"Radio56217_playlist.json");
		intent.putExtra(
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);

	}

	/**
	 * Sends the current playlist, which may be null, to be written to the same file loadPlaylist
	 * reads. The PLAYLIST_SAVED reply is ignored.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.action.SAVE", null, this,
				Radio56217_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
				"Radio56217_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * True only while the service is bound and holds a playlist matching this screen's; the
	 * receivers ignore events otherwise.
	 */
	final boolean isPlayingHere() {
		return ( audioService != null )
		&& ( playlist != null )
		&& ( playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * A track counts as cached when the cache service is bound and a file exists at the path it
	 * gives for the URI.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
	boolean isTrackInUse(String key) {
		AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
		return item != null && item.getUri().equals(key);
	}

	/** The cache service was lost: the screen drops its reference to it. */
	void resetCacheState() {
		audioCacheService = null;
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	void syncPlaylist(Playlist playlist) {
		// Nothing happens without a service or a playlist; when the service has no playlist, the
		// argument is simply handed over.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons below, which rely on it.
				Playlist.prepareComparison();
				// If the service still holds exactly the screen's current playlist, no index
				// matching is needed and only the state is copied.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					// A playlist that does not match the service's is not handed over, so another
					// playlist's playback is left alone.
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the service's index is missing or no longer points at the item it is
					// playing, the item is searched for in the new playlist, first as an item and
					// then by URI. For example, a track playing at index 3 that sits at index 5 in
					// the new list makes 5 current.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found leaves the playlist's own current index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// Copying the service's state lets the list rows show it.
				playlist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Play and pause are shown alternately: pause appears only when requested and the service is
	 * on this playlist, so playing true from another playlist still shows play. The stop button is
	 * not touched.
	 */
	void updatePlayControls(boolean stopVisible) {
		stopVisible = stopVisible && isPlayingHere();
	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			boolean playVisible = !stopVisible;
			if (playVisible) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (stopVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

	@Override
	public void onBackPressed() {
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// The playlist is handed over before the play intent, so the index sent refers to
				// it; 0 is sent when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this playlist plays, skipping is the service's job; otherwise only the
				// selection moves and the rows are redrawn.
				if (isPlayingHere()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingHere()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between shuffle and sequential order, based on the mode getPlaybackMode
				// reports.
				if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The stored REPEAT_MODE, OFF when absent, advances from OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF. setRepeatMode stores the new value for the next tap.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout fills the stub; an inflated id of -1, View.NO_ID, lets the
            // inflated root keep its own id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View radioControlsView = stub.inflate();
            if (radioControlsView == null) {
            	stub.setVisibility(View.GONE);
            }
        }
                
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	// Play, pause and stop all route to onClick.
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
		
		if ( themeId == -1 ) { themeId = ThemeHelper.getThemeColor(this); }
		
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setHomeEnabled(bar, false);
			ThemeHelper.applyTheme(bar, themeId);
		}
		ListView lv = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(lv);

		View frosting = findViewById(R.id.background_frosting);
		if ( frosting != null ) {
			int color = 0x7F333333;
			frosting.setBackgroundColor(color);
		}
		
		// Restores the track info, title and refresh flags saved by onSaveInstanceState, so an
		// open dialog or pending spinner comes back after recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) { setTrackTitle(statusText); }
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is idle, an expandable playlist is fetched through it; any other
		// playlist is built at once from the resource arrays and shown.
		if (!Radio56217_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56217_track_types,
					R.array.Radio56217_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long loadDelay;
				if (showingTrackInfo || (trackInfoItem != null)) {
					loadDelay = 0; // Do not accept a cached playlist
				} else {
					loadDelay = 24 * 60 * 60 * 1000; // Accept a cached playlist up to one day old
				}
				// The result arrives at the playlist manager receiver, which onStart registers.
				loadPlaylist(loadDelay);
			} else {
				String name = "Radio56217/radio_playlist_336264_283381_56217";
				playlist =
					new PlaylistBuilder(this).setName(name)
						.addTracks(this,
								R.array.Radio56217_track_files,
								R.array.Radio56217_track_titles,
								R.array.Radio56217_track_descriptions,
								R.array.Radio56217_track_types)
						.setExpandMode(ExpandMode.AUTOMATIC)
						.setPlaylistMode(getPlaybackMode())
						.setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				updateListView(lv);
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. The flags
			// are worked out only on a fresh start, since a recreated screen restored them above,
			// and a running expansion shows the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56217_track_types,
						R.array.Radio56217_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio56217_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		if ((playlist != null) && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
        }
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
        int index;
		switch (item.getItemId()) {
		// Item id -1 goes straight to the superclass.
		case -1:
			handled = super.onContextItemSelected(item);
			break;
		default: {
			// Otherwise the item id is the list position, so adding listOffset gives the playlist
			// index and the group id picks the action.
			index = listOffset + item.getItemId();
			switch (item.getGroupId()) {
			case 1:
				// Each sound action checks its flag again before setting the sound.
				if (ringtoneAllowed) { setAsSound(index, RingtoneManager.TYPE_RINGTONE); }
				break;
			case 2:
				if (notificationSoundAllowed) { setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); }
				break;
			case 3:
				if (alarmSoundAllowed) { setAsSound(index, RingtoneManager.TYPE_ALARM); }
				break;
			case 4:
				// Shares one row's track as described by describeTrack. A missing playlist or item
				// shows a toast instead, and nothing is started.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String text = describeTrack(selectedItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Remembers the item and opens dialog 3, whose onPrepareDialog starts loading the
				// track's details.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Groups 11 and 12 download a cacheable, non-live track with autoplay on or off,
				// respectively. The download goes through the bound cache service, or through a
				// DOWNLOAD intent to it when unbound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((null != audioItem) && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if ((null != audioItem) && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if ((playlist != null) && (null != audioCacheService)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both play the chosen track.
			case 14:
				playTrack(index);
				break;
			case 15:
				playTrack(index);
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing, and only after autoplay is turned off.
				if ((audioService != null) && ((playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && ((playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Stops the track if it is the current one here and clears its cache progress to
				// 0; the rows are redrawn when either happened.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist != null		
							&& (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index))) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.stop();
						refresh = true;
					}
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(index), 0);
						refresh = true;
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached file through the bound cache service, or through a DELETE
				// intent when unbound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this,
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
			break;
		}
		}
		return handled;
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;		
		case 2: // Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new RadioClickResetListener(this))
				.setOnCancelListener(new RadioCancelResetListener(this))
			.create();
			break;
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;	
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new RadioCancelTaskListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareProviderEnabled) {
			com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
    	SessionTracker.onDestroy(this);
        super.onDestroy();
        AudioService audioService = this.audioService;

        if (trackInfoTask != null ) { trackInfoTask.cancel(true); trackInfoTask = null; }
        trackInfoItem = null;
        
	    this.audioService = null;
		
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}
    
    @Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// List position plus listOffset is the playlist index.
		int index = position + listOffset;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Selects the track, hands this playlist to the service with autoplay off and sends play with
	 * the index. A null adapter item, or no service, means no intent is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(index);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);			
			startService(intent);
	        // Clearing the cached title view makes updateNowPlaying set the title again, since it
	        // does so only when the view is null.
	        trackTitleView = null;
			// Without a bound service, the same play intent is used to bind; once bound, the
			// screen refreshes right away.
			if ( !serviceBound  ) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	final void updateNowPlaying() {
   		// Update the time index and "now playing" text
		if (audioService != null && isPlayingHere()) {
			if (audioService.isActive()) {
				// The title is rewritten only when the view was dropped by playTrack or onStop.
				if (trackTitleView == null) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				int position = audioService.getPosition();
				// A position of -1 shows 0:00.
				if ( position != -1 ) {
					setElapsedText(DurationFormat.formatMillis(position));
				} else {
					setElapsedText("0:00");
				}
				if ( audioService.isPlaying() && currentTimeView != null ) {
					// Request progress update in 1 second
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setElapsedText("0:00");
			}
			// Pause shows only while the service is playing.
			updatePlayControls(audioService.isPlaying());
		}
	}
	void setElapsedText(String text) {
		// Looks up the time view on first use; without one in the layout, the text is dropped.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	void setTrackTitle(String text) {
		// statusText changes even when the title view is missing, so the saved state keeps the
		// latest text.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		default:
			handled = false;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateListView restores it after the expansion
			// returns.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share: {
			startActivity(buildShareIntent());
			handled = true;
			break;
		}
		case R.id.goto_current_track: {
			// Always ends with the no-current-track toast.
			if (playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		// The shuffle items leave handled false, so the item still goes on to ThemeHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			handled = false;
			// Repeat changes need a playlist; without one, the item passes on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			handled = false;
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}	
		// Unhandled items are offered to ThemeHelper, then to the superclass.
		return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets the mode on both the screen's and the service's playlist and stores it as
	 * PLAYLIST_MODE; the toast shows only for non-empty text.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toast) {
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.setPlaylistMode(mode);
		}

		SharedPreferences settings = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service and on the screen's playlist and stores REPEAT_MODE, which
	 * onClick reads to pick the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * One Toast is reused, so quick taps replace its text instead of queuing toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		// The list position is saved each time the screen leaves the foreground.
		saveListPosition();
		configurationChanging = false;
	}
	
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the title, or a placeholder when it is empty. For artist, album, year,
		// shoutcast and description it shows the heading, line and text only when the field has
		// text.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				TextView artistText;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if ( artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if ( artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if ( artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				TextView albumText;
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if ( albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if ( albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if ( albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				TextView yearText;
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if ( yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if ( yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if ( yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				TextView shoutcastText;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if ( shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if ( shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if ( shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				TextView descriptionText;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if ( descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if ( descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run now, so it runs once the dialog's current
							// setup is done.
							scrollView.post(new RadioScrollRunnable(this, scrollView));
						}
					}
				} else {
					if ( descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if ( descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the loader that fits the track: ItemLoadTask for a live stream,
			// AssetLoadTask for a packaged asset and MetadataLoader otherwise. Each is kept in
			// trackInfoTask so onDestroy can cancel it.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					Radio56217MetadataCallback callback = new Radio56217MetadataCallback(this, item);
					ItemLoadTask itemLoadTask = new ItemLoadTask(callback);
					trackInfoTask = itemLoadTask;
					String itemUri = item.getUri();
					itemLoadTask.execute(itemUri);
				} else {
					trackInfoItem = item;
					RadioMetadataListener callback = new RadioMetadataListener(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
						trackInfoTask = assetLoadTask;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// The asset path joins the playlist folder and the file name; for
							// example, folder radio and a.mp3 give radio/a.mp3. An empty or null
							// folder uses the name alone.
							String uri = fileName;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + fileName;
							}
							assetLoadTask.execute(getAssets().openFd(
									uri));
						} catch (IOException ioe) {
							// An asset that cannot be opened clears the pending state and posts a
							// runnable instead of loading.
							ioe.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if ( handler != null ) {
								handler.post(new RadioShowTrackRunnable(this, item));
							}
						}
					} else {
						MetadataLoader loader = new MetadataLoader(
								callback);
						trackInfoTask = loader;
						loader.execute(item.getUri());
					}
				}
			} else if ( handler != null ) {
				// With no item to inspect, an error runnable is posted instead.
				handler.post(new RadioTrackErrorRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean rc = super.onPrepareOptionsMenu(menu);
		return rc;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus status = Radio56217_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
    	// The list state is applied only once, then cleared.
    	if ( listState != null ) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
    	}
		SessionTracker.onResume(this);
    }
    
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag.
		configurationChanging = true;
	    return super.onRetainNonConfigurationInstance();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is stored both in the bundle and in listState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is shown; otherwise none is
		// saved and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onStart() {
		super.onStart();
		SessionTracker.onStart(this);
		ThemeHelper.applyTheme(getSupportActionBar(), themeId);
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds only once until onStop resets the flags; the intent carries the START action and
		// the same player type as the play button's intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev283381.app336264.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once here and unregistered in onStop, so broadcasts reach
        // the screen only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new Radio56217$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
            	registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
        	setRingtoneReceiver = new Radio56217$SetRingtoneReceiver(this);
        	if (setRingtoneReceiver != null)
        	{
        		registerReceiver(setRingtoneReceiver, filter);
        	}
        }
        
        if (playlistManagerReceiver == null)
        {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio56217$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
            	registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the time and controls up to date when the service is already bound.
        updateNowPlaying();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is already saving.
        if (playlistExpandable && !Radio56217_PlaylistManager.isSaving(this)) {
        	savePlaylist();
        }

        if (playlistLoadTask != null) {
        	playlistLoadTask.cancel(true);
        	playlistLoadTask = null;
        }

        // Unbinding also resets serviceBindRequested so the next onStart binds again.
        if(serviceBound) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        
    	if (playlistManagerReceiver != null)
    	{
    		unregisterReceiver(playlistManagerReceiver);
    		playlistManagerReceiver = null;
    	}
        
		// Cached views are dropped so they are looked up again, and the spinner is removed.
		trackTitleView = null;
    	seekBar = null;
        hideRefreshProgress();
        SessionTracker.stopSession();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
	
	private void saveListPosition() {
		// Stores the first visible row and its top pixel offset, 0 when no row is shown. It also
		// stores the playback state and current track when a playlist exists.
		int listIndex = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int listTop = view == null ? 0 : view.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if ( editor != null  ) {
			    editor.putInt("listIndex", listIndex);
			    editor.putInt("listTop", listTop);
			    if (playlist != null) {
			    	editor.putString("playerState", playlist.getPlaybackState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
			    editor.commit();
		    }
		}
	}
	
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	progressPending = false;
        } else {
        	progressPending = true;
        }
	}
	
    final void hideRefreshProgress() {
    	if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Always clears the pending request, even when the menu item does not exist.
        progressPending = false;
	}

	/**
	 * Called when the service is found paused on this playlist after binding: the time blinks, as
	 * after a playlist load in the same state.
	 */
	void resumeIfPaused() {
		if (controlsAutoHider != null) {
			controlsAutoHider.startBlinking();
		}
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(2);
	}
}

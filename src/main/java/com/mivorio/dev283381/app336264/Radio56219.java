/*
 * Radio station list screen that shows a playlist of tracks taken from resource arrays. The user
 * can play, pause, stop and step through it using a bound audio service, and a context menu offers
 * track info, sound setting and sharing. onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the receivers act only between
 * those calls. Expandable playlists are loaded, expanded and saved by a playlist manager service
 * that replies with broadcasts, and the receivers then write this screen's playlist, service and
 * views through package-level members. Repeat and shuffle choices persist in shared preferences,
 * and the list's scroll position persists in the activity's own preferences.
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
import android.content.res.AssetFileDescriptor;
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

public class Radio56219 extends SherlockListActivity implements View.OnClickListener {

	private boolean configChanging;
	/**
	 * Cleared in onStop after unbinding. onStart and playTrack bind only while it is false.
	 */
	boolean serviceConnected = false;
	/**
	 * Keeps onStart from binding a second time while a bind is pending. onStop resets it only when
	 * the service had connected.
	 */
	private boolean bindRequested = false;
	
	/**
	 * These flags gate both the context menu entries and the matching actions in
	 * onContextItemSelected. shareEnabled instead decides whether the options menu keeps its share
	 * item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;
	
	/**
	 * Decides whether the options menu keeps the refresh item. It is set for expandable playlists
	 * and kept in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was requested before the refresh item existed. onCreateOptionsMenu then
	 * shows the spinner, and the flag is saved across recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the playlist comes from the manager service rather than being built in memory. It
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The screen's playlist, replaced by the manager receiver when a load or an expansion
	 * finishes. It may be null until then.
	 */
	Playlist playlist;
	boolean playlistLoaded = false;
	
	/**
	 * Added to list positions and menu item ids to turn them into playlist indexes.
	 */
	private int listOffset;

	/**
	 * Scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	
	/**
	 * -1 means the theme has not been read yet. onCreate reads it once and onStart reapplies it to
	 * the action bar.
	 */
	int themeId = -1;
	
	private MenuItem refreshItem;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Used to post the track-info fallbacks from onPrepareDialog, so they run after that method
	 * returns.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Used both by onStart and by playTrack to bind, and by onStop to unbind.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection2(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	
	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onStart creates
	 * and registers it, and onStop unregisters it and sets it to null.
	 */
	private Radio56219$AudioServiceReceiver audioServiceReceiver;
	
	private Radio56219$SetRingtoneReceiver ringtoneReceiver;
	
	private Radio56219$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Refreshed from the podcast preferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The bound audio service. It is null before the connection and after onDestroy, and every use
	 * checks it except the prev and next branches, which rely on isPlaylistActive.
	 */
	AudioService audioService;
	
	/**
	 * Null while unbound. The cache actions then fall back to starting AudioCacheService with an
	 * intent.
	 */
	AudioCacheService audioCacheService;
	
	boolean cacheBound;
	
	/**
	 * The last title passed to setTrackTitle. It is saved and restored with the instance state,
	 * and the receivers compare it with the no-track text.
	 */
	String statusText;

	PendingLoader backgroundUpdater;

	/* Playback status (at the bottom of screen) */
	private TextView trackTitleView;
	/**
	 * Cleared in onStop. resetProgress looks it up again.
	 */
	SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTime. updatePlaybackUi posts the position updater on this
	 * view.
	 */
	TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Drives the blinking of the time while paused. It is created in the constructor with a
	 * BlinkRunnable bound to this screen.
	 */
	ProgressTicker playbackTimer;
	/**
	 * Posted on the time view one second after updatePlaybackUi finds the service playing.
	 */
	Runnable positionUpdater;

	private ImageView backgroundView;
	
	private View infoDialogView;
	/**
	 * The item whose info is being loaded. A non-null value means a load is pending, so it is
	 * saved in the instance state, and onCreate treats its presence as a load in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task. onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The fetched metadata for the info dialog. It is saved across recreation so onPrepareDialog
	 * can fill the views again.
	 */
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True while the info dialog should show. onPrepareDialog fills the views only when it is set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private PlayerCacheRefreshTask cancelableTask;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each menu entry uses its list position as the item id, and the group id picks the action in
	 * onContextItemSelected.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_PLAY_CACHED = 11;
	private static final int MENU_GROUP_CACHE = 12;
	private static final int MENU_GROUP_CANCEL_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_NEXT = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET_CACHE = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;
	
	@Override
	public void onBackPressed() {
		// The session tracker is told before the superclass handles the back press.
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@SuppressWarnings("unused")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}
			// The service gets this playlist before the play intent, so the intent's index refers
			// to this list. With no playlist the index falls back to 0.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
			intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			startService(intent);
		} else if (id == R.id.pause) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {
			// Use the service while this playlist is playing; otherwise only move the selection.
			if (isPlaylistActive()) {
				// isPlaylistActive being true implies audioService is non-null.
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Only the highlighted track moves; nothing starts playing.
				playlist.moveToPrevious();
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Use the service while this playlist is playing; otherwise only move the selection.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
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
			// Toggles between two modes, so any mode other than SEQUENTIAL turns shuffle off.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from
			// the saved preference rather than the playlist. A stored name that is not a constant
			// makes valueOf throw.
			RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			switch (mode) {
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

	
	/**
	 * True only when the service is bound and is playing this very playlist, checked by
	 * matches.
	 */
	final boolean isPlaylistActive() {
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		final int id = item.getItemId();
		// Item id -1 is passed on to the superclass. Other ids are list positions and are shifted
		// by listOffset into playlist indexes.
		if (id != -1) {
			final int trackIndex = item.getItemId() + listOffset;
			
			switch (item.getGroupId()) {
			// With the cache service bound, the file is deleted directly. Otherwise a DELETE
			// intent carrying the item's uri starts the service.
			case MENU_GROUP_DELETE_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				return true;
			// Needs a bound cache service. While the service is unbound, nothing is cancelled.
			case MENU_GROUP_CANCEL_CACHE:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				return true;
			case MENU_GROUP_CACHE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Only cacheable items that are not live streams are downloaded. The
						// play-cached group below differs only in passing true as the last
						// argument and as the AUTOPLAY extra.
						if (audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				return true;
			case MENU_GROUP_PLAY_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				return true;
			case MENU_GROUP_RESET_CACHE:
				// truncate is true only when the service holds this playlist and the chosen track
				// is its current one. Stop and pause reuse the same variable and test.
				boolean truncate = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						truncate = true;
					}
				}
				// For the current track, playback is stopped with autoplay off before its cache
				// progress is zeroed. setProgress is skipped while the cache service is unbound.
				if (truncate) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					audioService.stop();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					}
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if (audioService != null && playlist != null && audioCacheService != null) {
					audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				return true;
			case MENU_GROUP_STOP:
				truncate = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						truncate = true;
					}
				}
				// Stop and pause act only on the track the service is on. For other tracks the
				// menu item does nothing but still counts as handled.
				if (truncate) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case MENU_GROUP_PAUSE:
				truncate = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						truncate = true;
					}
				}
				if (truncate) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			// Play next starts the chosen track at once, the same as play.
			case MENU_GROUP_PLAY:
				playTrack(trackIndex);
				return true;
			case MENU_GROUP_PLAY_NEXT:
				playTrack(trackIndex);
				return true;
			case MENU_GROUP_RINGTONE:
				// The allow flags are checked again here, not only when the menu is built.
				if (ringtoneAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				return true;
			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				return true;
			case MENU_GROUP_ALARM_SOUND:
				if (alarmAllowed) {
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				return true;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// describeTrack formats its result through the listening_to string. If
							// that result is empty, the app title is shared instead.
							String statusText = describeTrack(audioItem);
							if (statusText.length() == 0) {
								statusText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, statusText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getSource().isLiveStream();
						// onPrepareDialog reads this field to choose a loader for the progress
						// dialog that showDialog opens.
						trackInfoItem = audioItem;
						showDialog(DIALOG_LOAD_METADATA);
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called at creation time.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Intialize the music controls.
		final ViewStub controlViews = (ViewStub) findViewById(R.id.music_controls);
		if (controlViews != null) {
			controlViews.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated controls keep the root id from
			// their own layout.
			controlViews.setInflatedId(-1);
			if (controlViews.inflate() == null) {
				// We were unable to inflate the control views.
				// Make the control bar disappear.
				controlViews.setVisibility(View.GONE);
			}
		}
		// The buttons live in the inflated controls, so they can only be found after the inflation
		// above.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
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

		if (themeId == -1) {
			themeId = ThemeHelper.getThemeColor(this);
		}
		
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeId);
		}
		
		final ListView listView = getListView();
		
		registerForContextMenu(listView);
		
		final View view = findViewById(R.id.background_frosting);
		if (view != null) {
			// An ARGB value, so the top byte sets the frosting's transparency.
			view.setBackgroundColor(0x7F333333);
		}
		
		// Records whether a track-info load was pending before recreation. That choice then picks
		// the playlist age limit below.
		boolean loadingMetadata = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				loadingMetadata = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// While the manager is idle, the playlist is loaded or built here. While it is busy, its
		// reply broadcast will deliver the playlist, so only the flags and the spinner are
		// restored.
		if (!Radio56219_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56219_track_types,
					R.array.Radio56219_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist; accept any age while track info is shown or loading.
				long maxAge = (showingTrackInfo ? 0L 
					: (loadingMetadata ? 0L : 1000L * 3600L * 24L * 1L));
				// The day limit works out to 1000 * 3600 * 24 * 1 = 86,400,000 ms. The manager
				// replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
				// receiver expand the playlist.
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built in memory from the resource arrays and shown
				// at once. onStop saves only expandable playlists, so this one is never saved.
				playlist = new PlaylistBuilder(this)
					.setName("Radio56219/radio_playlist_336264_283381_56219")
					.addTracks(this, R.array.Radio56219_track_files,
							R.array.Radio56219_track_titles,
							R.array.Radio56219_track_descriptions,
							R.array.Radio56219_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				refreshListAdapter(listView);
			}
		} else {
			// Only a fresh start recomputes expandability. After recreation the saved flags stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56219_track_types,
						R.array.Radio56219_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The playlist manager is processing a request.
			if (Radio56219_PlaylistManager.isExpanding(this)) {
				// If the options menu isn't built yet, this only sets refreshInProgress, and
				// onCreateOptionsMenu acts on that flag.
				showRefreshProgress();
			}
		}
		
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each entry's item id is the raw list position; onContextItemSelected adds listOffset
		// again.
		int trackIndex = info.position + listOffset;
		
		// A missing playlist or an invalid index means this method adds no header and no entries.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed) {
				menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_DISPLAY_METADATA = 2;
	private static final int DIALOG_LOAD_METADATA = 3;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		
		switch (id) {
		case DIALOG_LOAD_METADATA:
			// An indeterminate spinner. onPrepareDialog starts the matching loader, and cancelling
			// the dialog goes to PlayerCancelTaskListener.
			ProgressDialog pdialog = new ProgressDialog(this);
			d = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new PlayerCancelTaskListener(this));
			break;
		case DIALOG_ERROR:
			d = DialogFactory.create(this);
			break;
		case DIALOG_DISPLAY_METADATA:
			// The inflated view is kept so onPrepareDialog can fill it. updateTrackInfoViews
			// removes the dialog so a fresh view is inflated the next time it is shown.
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			// Display all the metadata.
			Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(infoDialogView)
				.setPositiveButton(android.R.string.ok, new PlayerClickResetListener(this))
				.setOnCancelListener(new PlayerCancelResetListener(this))
				.create();
			
			d = dialog;
			break;
		default:
			d = super.onCreateDialog(id);
		}
		
		return d;
	}
	
	/**
	 * Called when we want to inflate the item's menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Only with shareEnabled does the share provider get an intent. The intent is built once
		// per menu creation, so it reflects the track playing at that moment.
		if (shareEnabled) {
			// Share action provider.
			MenuItem settingsItem = menu.findItem(R.id.share);
			if (settingsItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) settingsItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		} else {
			// Remove the share menu item.
			menu.removeItem(R.id.share);
		}
		
		// The second inflation appends the default items after the radio items.
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Manage the refresh button and its state.
		if (needRefreshAction) {
			// Allow refreshing of the playlist.
			refreshItem = menu.findItem(R.id.refresh);
			// refreshItem must already be found, because showRefreshProgress needs it to swap in
			// the spinner.
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			// Remove the refresh menu item. Reset references.
			refreshItem = null;
			// Together with nulling refreshItem, this keeps the refresh spinner calls from
			// touching an item that is no longer in the menu.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;
		
		if (trackInfoTask != null) {
			// A running metadata task is cancelled with interruption allowed, and the pending item
			// is dropped.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// Only the reference is dropped here; unbinding already happened in onStop.
		audioService = null;

		if (backgroundView != null) {
			// Both the image and the background drawable are cleared, so the view no longer holds
			// either one.
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	/**
	 * Called when a list item gets clicked.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is shifted by listOffset, and a negative result is ignored.
		int index = listOffset + position;
		if (index >= 0) {
			playTrack(index);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position and current track are saved before expanding, so
			// refreshListAdapter can restore the position when the expanded playlist arrives.
			savePlayerState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so the item still goes on to ThemeHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Unhandled items go to ThemeHelper first and then to the superclass.
		return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		
		// The list position and the current track are written to preferences on every pause.
		savePlayerState();
		
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_DISPLAY_METADATA) {
			// Runs each time the dialog is shown. Each optional field hides its heading, divider
			// line and text when it is null or empty, while a missing title shows the no-title
			// text instead.
			if (showingTrackInfo && infoDialogView != null) {
				TextView textView = null;
				
				textView = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				textView = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				textView = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				textView = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View scHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View scLine = infoDialogView.findViewById(R.id.shoutcast_line);
				textView = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeading != null) {
						scHeading.setVisibility(View.VISIBLE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeading != null) {
						scHeading.setVisibility(View.GONE);
					}
					if (scLine != null) {
						scLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descHeading = infoDialogView.findViewById(R.id.description_heading);
				View descLine = infoDialogView.findViewById(R.id.description_line);
				textView = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null) {
						descHeading.setVisibility(View.VISIBLE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// The runnable is posted rather than run here, so it runs only after this
						// call returns and the view has taken the new text.
						ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new PlayerScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descHeading != null) {
						descHeading.setVisibility(View.GONE);
					}
					if (descLine != null) {
						descLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOAD_METADATA) {
			// Chooses a loader by source. Live streams use ItemLoadTask on the uri, assets use
			// AssetLoadTask on a file descriptor, and other items use MetadataLoader on the uri.
			// Each task is kept in trackInfoTask so it can be cancelled.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					// Start loading the stream metadata.
					trackInfoItem = audioItem;
					final PlayerMetadataListener listener = new PlayerMetadataListener(this, audioItem);
					ItemLoadTask loadTask = new ItemLoadTask(listener);
					trackInfoTask = loadTask;
					loadTask.execute(audioItem.getUri());
				} else {
					trackInfoItem = audioItem;
					final PlayerMetadataListenerAlt listener = new PlayerMetadataListenerAlt(this, audioItem);
					if (audioItem.isAsset()) {
						// Local asset loader.
						AssetLoadTask assetTask = new AssetLoadTask(listener);
						trackInfoTask = assetTask;
						try {
							String trackPath = audioItem.getUri();
							String trackFolder = playlist != null ? playlist.getFolder() : null;
							// The asset path is prefixed with the playlist folder when one is set.
							// For example, folder tracks and uri one.mp3 give tracks/one.mp3.
							if (trackFolder != null && !"".equals(trackFolder)) {
								trackPath = trackFolder + '/' + trackPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(trackPath);
							assetTask.execute(fd);
						} catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and a
							// runnable is posted, so it runs after onPrepareDialog returns.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new PlayerShowTrackRunnable(this, audioItem));
							}
						}
					} else {
						// Metadata loader.
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoTask = loader;
						loader.execute(audioItem.getUri());
					}
				}
			} else {
				// With no item there is nothing to load, so the error runnable is posted instead.
				if (handler != null) {
					handler.post(new PlayerTrackErrorRunnable(this));
				}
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
		// Only expandable playlists are refreshed. An EXPANDED status asks for a new expansion,
		// SAVED reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			SessionTracker.restartSession();
			
			PlaylistStatus status = Radio56219_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000L * 3600L * 24L * 1L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, when the list exists and can take it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		SessionTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging  = true;

		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			// Saved only while a load is pending; onCreate treats its presence as a load in
			// progress.
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
			infoDialogView != null) {
			// The scroll offset is captured only while the info dialog is showing, and otherwise
			// the earlier value is not written.
			final View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// refreshInProgress is stored under StartProgressWhenActionReady, the key that onCreate
		// reads back.
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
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
		
		// BIND_AUTO_CREATE creates the service if it is not running. bindRequested stops a second
		// bind before the connection callback arrives.
		if (!serviceConnected &&
			!bindRequested) {
			// Bind the audio service.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, so a repeated onStart never
		// registers it twice.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56219$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56219$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio56219$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the controls up to date. This does nothing until the service is bound and holds
		// this playlist.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable &&
			!Radio56219_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cancelableTask != null) {
			cancelableTask.cancel(true);
			cancelableTask = null;
		}
		
		// Unbind the audio service.
		if (serviceConnected) {
			// Only a connected service is unbound, and bindRequested is reset along with it.
			unbindService(audioConnection);
			serviceConnected = false;
			bindRequested = false;
		}

		// Unregister for event broadcasts from the AudioService.
		if (audioServiceReceiver != null) {
			// Unregistering here means broadcasts sent while the screen is stopped are not
			// delivered to it.
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister for event broadcasts from the SetRingtoneService.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The views are dropped here; setTrackTitle and resetProgress look them up again.
		trackTitleView = null;
		seekBar = null;
		
		// This also clears refreshInProgress, so a pending spinner is not shown again after
		// restart.
		hideRefreshProgress();
		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Builds "title (composer, artist, album)" from the parts that are not empty, and appends the
	 * uri when the item asks for it. For example, title Song, artist Band and an empty album give
	 * "Song (Band)". Without a title the uri is used, and a null item gives an empty string. The
	 * result always goes through listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String statusString = "";
		if (item != null) {
			// Format a track title.
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String composers = item.getComposer();
				String artists = item.getArtist();
				String performers = item.getAlbum();
				
				boolean hasComposers = (composers != null && composers.length() > 0);
				boolean hasArtists = (artists != null && artists.length() > 0);
				boolean hasPerformers = (performers != null && performers.length() > 0);
				
				if (hasComposers || hasArtists || hasPerformers) {
					title += " (";
					if (hasComposers) {
						title += composers;
						if (hasArtists) {
							title += ", " + artists;
						}
						if (hasPerformers) {
							title += ", " + performers;
						}
					} else if (hasArtists) {
						title += artists;
						if (hasPerformers) {
							title += ", " + performers;
						}
					} else if (hasPerformers) {
						title += performers;
					}
					title += ")";
				}
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				// With no title, the uri stands in; a null or empty uri becomes "".
				title = item.getUri();
				if (title == null || title.length() <= 0) {
					title = "";
				} else {
					title = item.getUri();
				}
			}
			statusString = title;
		}
		return getString(R.string.listening_to, statusString);
	}
	
	/**
	 * Sends the manager a playlist built without tracks, together with the resource array ids, and
	 * asks it to save after expanding. The spinner stays up until the manager sends
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.EXPAND", null, this, Radio56219_PlaylistManager.class);
		final Playlist currentPlaylist = new PlaylistBuilder(this)
			.setName("Radio56219/radio_playlist_336264_283381_56219")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(getClass().getName())
			.build();
		// If the builder returns null, the user gets a message and the list is redrawn with the
		// current playlist.
		if (currentPlaylist != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", currentPlaylist);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56219_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56219_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56219_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56219_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56219_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	final PlaylistMode getPlaylistMode() {
		// Taken from the playlist, else from the service, else SEQUENTIAL.
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * restores the scroll position stored by savePlayerState, which is row 0 at offset 0 when
	 * nothing was saved.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56219));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Restore our visible position.
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				
				ListView adapterListView = getListView();
				adapterListView.setSelectionFromTop(listIndex, listTop);
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		// Load the playlist in the background.
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.LOAD", null, this, Radio56219_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56219_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// The reply arrives as a manager broadcast, which only reaches the screen while
		// playlistManagerReceiver is registered between onStart and onStop.
		startService(intent);
	}
	
	/**
	 * Sets the current index, hands the playlist to the service and starts playing trackIndex. The
	 * item is fetched from the adapter, so trackIndex must be a valid adapter position.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (selectedItem != null) {
			if (audioService == null) {
				return;
			}
			
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();

			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Make sure we'll get a fresh reference to the title view.
			trackTitleView = null;

			// If the service is not connected yet, the play intent is reused to bind. Otherwise
			// the controls are refreshed at once.
			if (!serviceConnected) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Sends the current playlist to the manager to be written under the Radio56219_playlist.json
	 * file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56219.PlaylistManager.action.SAVE", null, this, Radio56219_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56219_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Records the first visible row and its pixel offset. For example, row 12 scrolled 30 px up
	 * gives listIndex 12 and listTop -30, which refreshListAdapter passes to setSelectionFromTop.
	 * The playback state and current track are added only when there is a playlist.
	 */
	private void savePlayerState() {
		int topIndex = getListView().getFirstVisiblePosition();
		int topItemTop = 0;
		final View topView = getListView().getChildAt(0);
		if (topView != null) {
			topItemTop = topView.getTop();
		}

		SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", topIndex);
				editor.putInt("listTop", topItemTop);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * The time view is looked up lazily, and nothing is set if the layout has no such view.
	 */
	void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * Applied to the service and to the playlist, then stored under REPEAT_MODE, which the repeat
	 * indicator reads to choose the next mode. An empty or null message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save the user's choice.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Both the screen's playlist and the service's playlist get the mode, even though they may be
	 * the same object. The choice is then stored under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(PlaylistMode playNext, String message) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setPlaylistMode(playNext);
		}
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(playNext);
		}

		// Save the user's choice.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playNext.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Refuses when external storage isn't mounted, when the item is a live stream, or when a
	 * ringtone is asked for on a device whose phone type is none. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			if (audioItem != null) {
				if (audioItem.getSource().isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// A ringtone is refused on devices without telephony.
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				boolean canReceiveTelcoCalls = true;
				// A missing TelephonyManager counts as able to take calls.
				if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
					canReceiveTelcoCalls = false;
				if (canReceiveTelcoCalls || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
					// Start the SetRingtoneService.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used by the menu are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {
		String typeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Prefers the service's now-playing text, skipping the no-track text, and adds the item uri
	 * when it should be shared. Without an active service it describes the playlist's current
	 * item. Empty text falls back to listening_to with the app title.
	 */
	private Intent buildShareIntent() {
		String shareText = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = describeTrack(playlist.getCurrentItem());
		}
		String text = shareText.length() == 0 ? getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId)) : shareText;
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * With the menu item present, the spinner is shown at once and the pending flag is cleared.
	 * Otherwise the flag is set so that onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the pending flag too, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}
	
	/**
	 * statusText is updated even when the view can't be found, so the title still reaches
	 * onSaveInstanceState.
	 */
	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Empty messages are ignored, and the shared Toast is created on first use.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Pause shows only when it is asked for and the service holds this playlist; otherwise play
	 * shows. For example, playVisible true while the service plays another playlist still leaves
	 * play visible.
	 */
	void updatePlayPauseButtons(boolean playVisible) {
		boolean fadeIn = (playVisible && isPlaylistActive());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (fadeIn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (fadeIn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only if the title view
	 * hasn't been looked up yet, such as after onStop or playTrack cleared it.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// Despite its name, duration holds the current position in milliseconds. A value
				// of -1 shows 0:00.
				int duration = audioService.getPosition();
				if (duration != -1) {
					setCurrentTime(DurationFormat.formatMillis(duration));
				} else {
					setCurrentTime("0:00");
				}
				// The updater is posted only while playing and only after the time view has been
				// found.
				if (audioService.isPlaying() && currentTimeView != null) {
					final View view = currentTimeView;
					view.postDelayed(positionUpdater, 1000);
				}
			} else {
				// No current track.
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track selected.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// If the service playlist is neither identical to the screen's playlist nor
				// matching the new one, the method returns early. The service then keeps its own
				// playlist, and the new one is not handed over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentTrackIndex = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when its item is the service's
					// current item. Otherwise that item is searched in the new playlist, first as
					// an item and then by uri. An index of -1 leaves the new playlist's index
					// unchanged.
					if (currentTrackIndex == -1 ||
						!AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							currentTrackIndex = newPlaylist.indexOf(audioItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The playback state is copied whenever the service had a playlist, whether or not
				// the index was carried over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist, so the new one is handed over in that
			// case too.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and a file present at the path the
	 * service gives for that uri.
	 */
	boolean isTrackCached(String uri) {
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

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(DIALOG_DISPLAY_METADATA);
	}

	// Stops the time blinking and shows the current time.
	void stopTimeBlink() {
		// Needs the time view to have been looked up already; until then the blink is not stopped.
		if (playbackTimer != null && currentTimeView != null) {
			playbackTimer.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while paused.
	void startTimeBlink() {
		if (playbackTimer != null) {
			playbackTimer.startBlinking();
		}
	}

	/**
	 * The seek bar is looked up again if onStop dropped it, then set to 0 together with a time of
	 * 0:00.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}
	
	/**
	 * The runnables need the activity, so they are created in the constructor, before any
	 * lifecycle call can use them.
	 */
	public Radio56219() {
		playbackTimer = new ProgressTicker(new BlinkRunnable(this));
		positionUpdater = new ProgressUpdateRunnable(this);
	}

}

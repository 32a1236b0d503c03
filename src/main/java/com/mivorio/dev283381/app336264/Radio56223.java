/*
 * Radio station list screen that shows a playlist, drives a bound audio service and keeps the
 * on-screen controls in step with it. The playlist comes either straight from resource arrays or,
 * when expandable, from a separate playlist manager service that loads, expands and saves it and
 * answers by broadcast to the playlist receiver; the audio service answers with state, position
 * and title broadcasts to the audio receiver. Both receivers and the service binding live from
 * onStart to onStop and write back into package-visible fields here, such as playlist,
 * audioService, seekBar and statusText. Most UI updates go through isPlayingPlaylist, so controls
 * only follow the service while its playlist matches the one on screen.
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Radio56223 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Whether the resource track list must be expanded by the playlist manager; set in onCreate,
	 * kept across recreation and checked by onRestart and onStop before reloading or saving.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private View trackInfoView;

	/**
	 * Scroll offset of the track info dialog, read from its scroll view when state is saved and
	 * restored in onCreate.
	 */
	int trackInfoScrollY;

	/**
	 * Fields shown by the track info dialog; a null or empty value hides that field's heading,
	 * line and text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is pending and is kept in the
	 * saved state.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task, cancelled in onDestroy so it does not report to a destroyed screen.
	 */
	TrackInfoTask trackInfoTask;

	private TrackInfoTask loadingTask;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; the receivers
	 * compare it with the no-track string.
	 */
	String statusText;


	/**
	 * Looked up lazily by resetSeekBar and cleared in onStop, so it is null until the next lookup.
	 */
	SeekBar seekBar;
	TextView currentTimeView;

	/**
	 * Drives the blinking of the elapsed time while paused.
	 */
	ProgressTicker playbackControls = new ProgressTicker(new AltBlinkTask(this));

	/**
	 * Posted one second later by updatePlayback while the service is playing.
	 */
	Runnable progressUpdater = new AltProgressUpdater2(this);
    
	private TextView trackTitleView;
	private ImageView albumArtView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * screen.
	 */
	private final Handler handler = new Handler();

	Playlist playlist;
	AudioService audioService;
	/**
	 * Cache service reference; every cache action here falls back to starting the service by
	 * intent while this is null.
	 */
	AudioCacheService cacheService;
	boolean cacheServiceBound;
	/**
	 * Guards binding and unbinding together with serviceBinding, so onStart never binds twice and
	 * onStop only unbinds a live binding.
	 */
	boolean serviceBound = false;

	private boolean serviceBinding = false;
	/**
	 * Feature switches that decide which context menu entries are added and which selected entries
	 * act.
	 */
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	CacheStateUpdateTask56213 playlistTask;

	/**
	 * Whether the options menu keeps the refresh item; true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was asked for before the menu existed; onCreateOptionsMenu shows it once
	 * the refresh item is found.
	 */
	private boolean progressOnActionReady;

	boolean dirty = false;

	private boolean configChanging;

	/**
	 * A non-null receiver field means it is registered; onStop unregisters each one and sets it
	 * back to null.
	 */
	private Radio56223$AudioServiceReceiver audioServiceReceiver;
	private Radio56223$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio56223$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate reads the theme color only then.
	 */
	int themeColor = -1;

    /**
     * List scroll state from the saved instance state, applied once in onResume and then dropped.
     */
    private Parcelable listState;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Added to every list position to get a playlist index; it is private and never assigned here,
     * so positions and indexes are equal.
     */
    private int listOffset;

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist, so the
	 * same adapter survives reloads. It then restores the scroll position saved by
	 * saveListPosition; nothing happens when listView is null.
	 */
	void setupList(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56223));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				// Example: index 12 with top -30 puts row 12 at the top with 30 pixels of it
				// scrolled out of view.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Builds the share text for one item. Title "Song", no album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)", and a title with no other fields gives just "Song". Items that share
	 * their URI get a space and the URI appended; an item without a title uses its URI alone. The
	 * result is always passed through the listening_to format, even when it is empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		String result = "";

		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					result = title;
					result += " (";

					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}

					result += ")";
				} else {
					result = title;
				}

				if (item.shouldShareUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.getUri();
				}
			} else {
				String description = item.getUri();
				if (description != null && description.length() > 0) {
					result = item.getUri();
				}
			}
		}

		result = Radio56223.this.getString(R.string.listening_to, result);
		return result;
	}

	/**
	 * Sends one track to the ringtone service after checking, in order, external storage, the
	 * playlist, the index, that the track is not a live stream and that the device has a phone.
	 * Only the ringtone type needs a phone: on a device whose phone type is PHONE_TYPE_NONE a
	 * notification or alarm sound is still set. getTypeLabel throws for any type other than
	 * ringtone, notification or alarm.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		boolean externalStorageMounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

		if (externalStorageMounted) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, Radio56223.this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean phoneConnected = (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

						if (phoneConnected || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						} else{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, Radio56223.this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the playlist
	 * receiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.LOAD", null, this, Radio56223_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56223_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * One toast is reused so that a quick series of mode changes replaces the text instead of
	 * queueing toasts.
	 */
	private Toast toast = null;

	/**
	 * Applies the mode to both the screen's and the service's playlist so the two stay alike, then
	 * stores its name under PLAYLIST_MODE. getPlaylistMode reads the playlists, not that stored
	 * value.
	 */
	private void setPlaylistMode(final PlaylistMode playlistMode, final String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}

		if (audioService != null) {
			Playlist aps = audioService.getPlaylist();
			if (aps != null) {
				aps.setPlaylistMode(playlistMode);
			}
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Stores the mode name under REPEAT_MODE, which the repeat toggle reads back to choose the
	 * next mode; a missing service or playlist is skipped.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only while playing and while the screen's playlist is the service's;
	 * otherwise play shows. Buttons are looked up lazily, and a missing one is skipped.
	 */
	void updatePlayButtons(boolean playing) {
		final boolean showPauseButton = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it gives for the
	 * URI; an empty or null URI is never cached.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
	boolean isTrackInUse(String key) {
		AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
		return item != null && item.getUri().equals(key);
	}

	/** The cache service was lost: the screen drops its reference to it. */
	void resetCacheState() {
		cacheService = null;
	}

	/**
	 * The track info lookup is over: clearing the task and item marks it as no longer pending.
	 */
	void finishTrackInfoLookup() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Plays the track at a playlist index. The index is set and the playlist handed to the service
	 * before the play intent starts, so the service plays from the screen's list. The title view
	 * cache is cleared because updatePlayback only reads the service's title when that cache is
	 * null. When not yet bound, binding with the same intent takes over and updatePlayback is left
	 * for later. The adapter must exist, since it is asked for the item first.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem aui = (AudioItem)getListAdapter().getItem(index);
		
		if (aui != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
			startService(intent);
			this.trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayback();
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track selected.
	void syncPlaylistWithService(Playlist newPl) {
		// Nothing is handed over while either the service or the new playlist is missing.
		if (audioService != null && newPl != null) {
			Playlist aps = audioService.getPlaylist();
			if (aps != null) {
				Playlist.prepareComparison();
				// Reindexing is only needed when the service is not already using the screen's
				// playlist object's contents.
				if (!aps.isIdentical(playlist)) {
					// The service is playing some other list, so it is left alone and keeps its
					// own playlist.
					if (!aps.matches(newPl)) {
						return;
					}
					// The service's index is kept if it still points at the item playing;
					// otherwise the item is looked up in the new list, first as an item and then
					// by URI.
					int newTrackPos = aps.getCurrentIndex();
					if (newTrackPos == -1 || !AudioItem.isSameItem(aps.getItem(newTrackPos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newTrackPos = newPl.indexOf(item);
							if (newTrackPos == -1) {
								newTrackPos = newPl.indexOfUri(item.getUri());
							}
						} else {
							newTrackPos = -1;
						}
					}

					// A track not found leaves -1, and the new list then keeps its own current
					// index.
					if (newPl.isValidIndex(newTrackPos)) {
						newPl.setCurrentIndex(newTrackPos);
					}
				}
				// Copies the service's state so rows show the playing or paused track correctly.
				newPl.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPl);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * The time view is looked up once and then reused; a layout without it is skipped.
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
	 * value, so callers must pass one of the three types.
	 */
	private String getTypeLabel(int type) {
		String result = "";

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = Radio56223.this.getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = Radio56223.this.getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = Radio56223.this.getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	/**
	 * statusText is set first so it is kept even when the layout has no title view.
	 */
	void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
	
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds an empty playlist with this screen's name, modes and owner and asks the playlist
	 * manager to fill it from the four resource arrays and save it afterwards. The spinner stays
	 * until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives. If the build fails, the
	 * user is told and the list is redrawn from the current playlist.
	 */
	final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.EXPAND", null, this, Radio56223_PlaylistManager.class);
        
        Playlist rawPl = new PlaylistBuilder(this)
    	        .setName("Radio56223/radio_playlist_336264_283381_56223")
    	        .setExpandMode(ExpandMode.AUTOMATIC)
    	        .setPlaylistMode(getPlaylistMode())
    	        .setRepeatMode(RepeatMode.OFF)
    	        .setOwner(getClass().getName()).build();

        if (rawPl != null) {
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", rawPl);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56223_track_files);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56223_track_titles);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56223_track_descriptions);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56223_track_types);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56223_playlist.json");
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	
	        startService(intent);
	        showRefreshProgress();
        } else {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	setupList(getListView());
        }
	}

	/**
	 * Mode comes from the screen's playlist, then the service, and is SEQUENTIAL when neither
	 * exists; the value stored by setPlaylistMode is not read.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.getPlaylistMode();
			} else if (audioService != null) {
				result = audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Stores the first visible row and its pixel offset in the screen's own preferences for
	 * setupList, plus the playlist's state and current index. A list with no child rows stores
	 * offset 0.
	 */
	void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int listTop = (item == null) ? 0 : item.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);

				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlaybackState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				prefsEditor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, the screen has a playlist and the two playlists match.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Picks the share text in order: the service's now-playing text plus the item's URI while the
	 * service is active, then the screen's current track, then the app title. A title equal to the
	 * no-track string counts as no title.
	 */
	private Intent buildShareIntent() {
		String description = "";
		Intent intent;

		if (audioService != null && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
				description = this.getString(R.string.listening_to, title);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.shouldShareUri()) {
				if (description.length() > 0) {
					description += " ";
				}
				description += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			description = buildTrackDescription(playlist.getCurrentItem());
		}

		if (description.length() == 0) {
			description = this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
		}

		intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, description);

		return intent;
	}

	/**
	 * Does nothing before the time view has been looked up; otherwise forces it visible so
	 * blinking never leaves it hidden.
	 */
	void stopTimeBlinking() {
		if (playbackControls != null && currentTimeView != null) {
			playbackControls.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Without a refresh item the request is only remembered, and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressOnActionReady = false;
		} else {
			progressOnActionReady = true;
		}
	}

	/**
	 * Also drops a remembered request, so a menu created later shows no spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressOnActionReady = false;
	}

	/**
	 * The seek bar is looked up lazily and skipped when missing, while the time is always reset to
	 * 0:00.
	 */
	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Redraws the time and buttons from the service, only while the screen's playlist is the
	 * service's. The title is read only when the title view cache is empty, which is after onStop
	 * or playTrack. A position of -1 shows 0:00, and while playing the progress updater is
	 * scheduled one second later.
	 */
	final void updatePlayback() {
		if (audioService != null && isPlayingPlaylist()) {
			boolean started = audioService.isActive();
			if (started) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setCurrentTime(DurationFormat.formatMillis(pos));
				} else {
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the playlist manager to write the current playlist to the same file loadPlaylist reads.
	 */
	final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.action.SAVE", null, this, Radio56223_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56223_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);

        startService(intent);		
	}

	void startTimeBlinking() {
		if (playbackControls != null) {
			playbackControls.startBlinking();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
    	SessionTracker.onBackPressed(this);
    	super.onBackPressed();
    }

    /**
     * Play hands the screen's playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only when it plays this list; otherwise
     * they move the local current index and redraw the rows. Shuffle flips between SEQUENTIAL and
     * SHUFFLE from getPlaylistMode.
     */
    @Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// The current repeat mode is read from preferences, not from the playlist, so the
				// toggle works without one. It cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
				// defaulting to OFF when nothing is stored.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * This method is called when a context menu option item is selected.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		int pos = item.getItemId();
		if (pos != ListView.INVALID_POSITION) {
			pos += listOffset;
			switch (item.getGroupId()) {
				case 14:
					playTrack(pos);
					result = true;
					break;

				case 15:
					playTrack(pos);
					result = true;
					break;

				case 16:
	        		if (audioService != null) {
	        			// Pause only acts on the track the service is playing from this list; any
	        			// other row is ignored.
	        			if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
		    				audioService.refreshPlaylist();
		    				audioService.setAutoPlay(false);
		    				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    				startService(intent);
	        			}
	        		}
					result = true;
					break;

				case 17:
	        		if (audioService != null) {
	        			if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
		    				audioService.refreshPlaylist();
		    				audioService.setAutoPlay(false);
		    				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    				startService(intent);
	        			}
	        		}
					result = true;
					break;

				case 18:
	        		if (audioService != null) {
	        			boolean listChanged = false;

	        			if (playlist != null) {
		        			// Stopping the playing track also resets its cache progress; for
		        			// another row only the progress is reset, and only with a bound cache
		        			// service.
		        			if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
			    				audioService.refreshPlaylist();
			    				audioService.setAutoPlay(false);
			    				audioService.stop();
	
			    				if (cacheService != null) {
			    					cacheService.setProgress(playlist.getItemUri(pos), 0);
			    				}
		    					listChanged = true;
		        			} else if (cacheService != null) {
		    					cacheService.setProgress(playlist.getItemUri(pos), 0);
		    					listChanged = true;
		        			}
	        			}

	        			if (listChanged) {
	        				BaseAdapter adapter = (BaseAdapter) getListAdapter();
	        				if (adapter != null) {
	        					adapter.notifyDataSetChanged();
	        				}
	        			}
	        		}
					result = true;
					break;

				case 1:
					if (ringtoneEnabled) {
						setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;

				case 2:
					if (notificationSoundEnabled) {
						setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;

				case 3:
					if (alarmSoundEnabled) {
						setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;

				// Shares one row's text with the same fallback to the app title that
				// buildShareIntent uses.
				case 4:
		        	if (shareEnabled) {
						String description = "";
						Intent intent;

						if (playlist != null) {
							AudioItem item2 = playlist.getItem(pos);

							if (item2 != null) {
		                        description = buildTrackDescription(item2);
		                        if (description.length() == 0) {
		    						description = Radio56223.this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
		    					}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

	                    if (intent != null) {
	                    	startActivity(intent);
	                    }
		        	}
	                result = true;
	                break;

				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null) {
							// Live streams and files take the same path here; the progress
							// dialog's prepare step chooses the lookup by source.
							if (item2.getSource().isLiveStream()) {
							}

							trackInfoItem = item2;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					result = true;
					break;

				case 11:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						// Only cacheable, non-live items are downloaded; the two download groups
						// differ in the autoplay flag passed to the cache.
						if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item2.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);

								startService(intent);
							}
						}
					}
					result = true;
					break;

				case 12:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(item2.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);

								startService(intent);
							}
						}
					}
					result = true;
					break;

				// Cancel needs the bound cache service and does nothing without it.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem aui = playlist.getItem(pos);
						if (aui != null) {
							cacheService.cancelDownload(aui.getUri());
						}
					}
					result = true;
					break;

				// Deleting falls back to a DELETE intent to the cache service when it is not
				// bound.
				case 19:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(pos);
						if (item2 != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(item2.getUri());
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
								startService(intent);
							}
						}
					}
					result = true;
					break;

	    		default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets up the controls, theme and list, restores the saved state, then picks where the
	 * playlist comes from. If the playlist manager is idle and the track list is expandable, the
	 * saved file is loaded; if it is not expandable, the playlist is built from resources at once.
	 * If the manager is still busy, its broadcast will deliver the playlist, and the spinner shows
	 * while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
        	musicControlsStub.setLayoutResource(R.layout.radio_controls);
        	// -1 is View.NO_ID, so the inflated controls keep their own root id.
        	musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
	            musicControlsStub.setVisibility(View.GONE);
			}
		}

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
		
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
        
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        View scrim = findViewById(R.id.background_frosting);
		if (scrim != null) {
			scrim.setBackgroundColor(0x7f333333);
		}

		boolean trackInfoPending;
        if (savedInstanceState != null) {
        	this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A lookup in progress or a dialog on screen both count as pending and change the max
        	// age used below.
        	trackInfoPending = (trackInfoItem != null || showingTrackInfo);
        	this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	this.statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}

        	this.progressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	trackInfoPending = false;
        }

		if (!Radio56223_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56223_track_types, R.array.Radio56223_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed instead when track
				// info was pending.
				long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0;
				loadPlaylist(maxAgeMillis);
			} else {
		        playlist = new PlaylistBuilder(this)
				        .setName("Radio56223/radio_playlist_336264_283381_56223")
				        .addTracks(this, R.array.Radio56223_track_files, R.array.Radio56223_track_titles, R.array.Radio56223_track_descriptions, R.array.Radio56223_track_types)
				        .setExpandMode(ExpandMode.AUTOMATIC)
				        .setPlaylistMode(getPlaylistMode())
				        .setRepeatMode(RepeatMode.OFF)
				        .setOwner(getClass().getName())
				        .build();
		        setupList(listView);
			}
		} else {
			// After recreation these values came from the saved state; they are computed only on a
			// fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56223_track_types, R.array.Radio56223_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Radio56223_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	/**
	 * Adds entries only for a valid playlist index, each with the list position as item id and the
	 * action as group id. Track info is offered only when the row has an item; the other entries
	 * follow the feature switches.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills it.
	 */
	static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it later; the progress dialog is indeterminate and cancelable through its listener.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				        .setTitle(R.string.track_info_dialog_title)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new AltTrackInfoOkListener(this))
				        .setOnCancelListener(new AltTrackInfoCancelListener(this));

				dialog = builder.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
				break;

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

    /**
     * The share item is removed unless shareActionEnabled; the refresh item is kept and remembered
     * only while needRefreshAction is set, and a spinner requested earlier is shown then.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressOnActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info lookup, drops the service reference and clears the album art so
	 * its drawables are let go.
	 */
	@Override
	protected void onDestroy() {
    	SessionTracker.onDestroy(this);
		super.onDestroy();

		AudioService temp = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		    trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

        if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null); 
        	albumArtView = null;
        }
	}

	/**
	 * Negative indexes are ignored; any other row starts playing its track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id) {
		int trackIndex = listOffset + index;

		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(listView, view, index, id);
	}

	/**
	 * Shuffle choices leave the result false, so they also reach ThemeHelper and the superclass;
	 * repeat choices act only with a playlist. Refresh saves the list position first so the
	 * rebuilt list reopens at the same place.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;

			case R.id.refresh:
				saveListPosition();
                expandPlaylist();
				result = true;
				break;

            case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			default:
				break;
		}

		return result || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is saved on every pause so setupList can restore it after any reload.
	 */
	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);

        super.onPause();
    	saveListPosition();
		configChanging = false;
	}

	/**
	 * For the track info dialog, each field's heading, line and text are shown or hidden as a
	 * group by whether the value is empty; an empty title shows the no-title text. For the
	 * progress dialog, a lookup for trackInfoItem is started here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
		        if (tv != null) {
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				        tv.setText(trackInfoTitle);
		        	} else {
		        		tv.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        View heading = trackInfoView.findViewById(R.id.artist_heading);
		        View line = trackInfoView.findViewById(R.id.artist_line);
		        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
			        	line.setVisibility(View.VISIBLE);
		        	}
			        if (tv != null) {
				        tv.setText(trackInfoArtist);
				        tv.setVisibility(View.VISIBLE);
			        }
		        } else {
		        	if (heading != null) {
			        	heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
			        if (tv != null) {
				        tv.setVisibility(View.GONE);
			        }
		        }
		        heading = trackInfoView.findViewById(R.id.album_heading);
		        line = trackInfoView.findViewById(R.id.album_line);
		        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
			        	line.setVisibility(View.VISIBLE);
		        	}
			        if (tv != null) {
				        tv.setText(trackInfoAlbum);
				        tv.setVisibility(View.VISIBLE);
			        }
		        } else {
		        	if (heading != null) {
			        	heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
			        if (tv != null) {
				        tv.setVisibility(View.GONE);
			        }
		        }
		        heading = trackInfoView.findViewById(R.id.year_heading);
		        line = trackInfoView.findViewById(R.id.year_line);
		        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
			        	line.setVisibility(View.VISIBLE);
		        	}
			        if (tv != null) {
				        tv.setText(trackInfoYear);
				        tv.setVisibility(View.VISIBLE);
			        }
		        } else {
		        	if (heading != null) {
			        	heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
			        if (tv != null) {
				        tv.setVisibility(View.GONE);
			        }
		        }
		        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = trackInfoView.findViewById(R.id.shoutcast_line);
		        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
			        	line.setVisibility(View.VISIBLE);
		        	}
			        if (tv != null) {
				        tv.setText(trackInfoShoutcast);
				        tv.setVisibility(View.VISIBLE);
			        }
		        } else {
		        	if (heading != null) {
			        	heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
			        if (tv != null) {
				        tv.setVisibility(View.GONE);
			        }
		        }
				        
		        heading = trackInfoView.findViewById(R.id.description_heading);
		        line = trackInfoView.findViewById(R.id.description_line);
		        tv = (TextView) trackInfoView.findViewById(R.id.description_text);

		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (heading != null) {
		        		heading.setVisibility(View.VISIBLE);
		        	}
		        	if (line != null) {
			        	line.setVisibility(View.VISIBLE);
		        	}
			        if (tv != null) {
				        tv.setText(trackInfoDescription);
				        tv.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the dialog is laid out.
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
				        }
			        }
		        } else {
		        	if (heading != null) {
			        	heading.setVisibility(View.GONE);
		        	}
		        	if (line != null) {
		        		line.setVisibility(View.GONE);
		        	}
			        if (tv != null) {
				        tv.setVisibility(View.GONE);
			        }
		        }
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			AudioItem item = trackInfoItem;

			if (item != null) {
				// Live streams are read from their URI; assets are opened from the playlist
				// folder, files use the metadata loader.
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					AltMetadataListener listener = new AltMetadataListener(this, item);
					ItemLoadTask task = new ItemLoadTask(listener);
					this.trackInfoTask = task;
			        task.execute(item.getUri());
				} else {
					trackInfoItem = item;

					AltTrackInfoListener2 trackListener = new AltTrackInfoListener2(this, item);

					if (item.isAsset()) {
		        		AssetLoadTask assetTask = new AssetLoadTask(trackListener);
						this.trackInfoTask = assetTask;
						
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Folder "audio" and URI "a.mp3" open "audio/a.mp3"; an empty folder
							// opens the URI as it is.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(this.getAssets().openFd(fileName));
						} catch (IOException e) {
							e.printStackTrace();
							// A failed open clears the pending lookup and posts a reset, so the
							// dialog is not left waiting.
							this.trackInfoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new AltResetTrackRunnable(this, item));
							}
						}
					} else {
						MetadataLoader metadata = new MetadataLoader(trackListener);
						this.trackInfoTask = metadata;
						metadata.execute(item.getUri());
					}
				}
			} else {
				// Posted rather than run now because the dialog is still being prepared.
				if (handler != null) {
					handler.post(new AltNoTrackRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist is reloaded: EXPANDED expands again and SAVED reloads the file
	 * with a one-day max age; other statuses reload nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
	    	SessionTracker.restartSession();

			PlaylistStatus playlistStatus = Radio56223_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillis = (24 * 60 * 60 * 1000);
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	/**
	 * Kept in a field because onResume applies it after the list has been set up.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

        if (this.listState != null) {
        	getListView().onRestoreInstanceState(listState);
        	listState = null;
        }
        
		SessionTracker.onResume(this);
	}

	/**
	 * Marks that the screen is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the same keys onCreate reads back, along with the list's own scroll state. The scroll
	 * offset is updated only while the track info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
		
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressOnActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, using serviceBinding to skip a second bind while one is
	 * pending. Then it registers the three receivers that are not yet registered and redraws
	 * playback from whatever state the service already has.
	 */
	@Override
	protected void onStart() {
		super.onStart();
    	SessionTracker.onStart(this);

		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Radio56223$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new Radio56223$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new Radio56223$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updatePlayback();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Unbinds
	 * the service and unregisters the receivers, then clears the cached title view and seek bar so
	 * they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio56223_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

    /**
     * Connection objects passed to bindService and unbindService; the same instance must be used
     * for both.
     */
    private ServiceConnection audioServiceConnection = new AltAudioServiceConnection(this);
    private ServiceConnection cacheServiceConnection = new AltCacheServiceConnection2(this);

}

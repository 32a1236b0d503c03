/*
 * Radio playlist screen: it shows the playlist in a list, drives the bound audio service through
 * intents, and keeps its views in step with the service's broadcasts. The playlist is either built
 * straight from resource arrays or, when expandable, loaded and expanded by the playlist manager
 * service, whose broadcasts replace the playlist field. onStart binds the audio service and
 * registers the three receivers, and onStop saves, unbinds and unregisters them, so receivers run
 * only between the two. Play order and repeat mode persist in a shared preferences file, scroll
 * position in the activity's own preferences, and track info survives recreation through the
 * instance-state bundle.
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

public class Radio56221 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * -1 marks the theme as not yet resolved; onCreate reads it from ThemeHelper once.
	 */
	private int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Cleared together with serviceBindRequested in onStop so the next onStart binds again.
	 */
	boolean serviceBound = false;
	/**
	 * Set when bindService is called; onStart skips binding while it is set, even before the
	 * connection reports back.
	 */
	private boolean serviceBindRequested = false;
	private boolean configurationChanging;
	private boolean playlistExpandable;
	private CacheRefreshTask loadTask;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false;
	boolean repeatEnabled = false;
	/**
	 * Added to list and menu positions to turn them into playlist indices.
	 */
	private int listOffset;
	/**
	 * List view state taken from the bundle in onRestoreInstanceState and applied once in
	 * onResume, then dropped.
	 */
	private Parcelable listState;
	private MenuItem refreshItem;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * A refresh spinner was requested before the menu existed; onCreateOptionsMenu shows it once
	 * refreshItem is found.
	 */
	private boolean progressWhenActionReady;
	private View trackInfoView;
	private Radio56221$AudioServiceReceiver audioServiceReceiver;
	private Radio56221$SetRingtoneReceiver ringtoneReceiver;
	private Radio56221$PlaylistManagerReceiver playlistReceiver;
	private final Handler handler = new Handler();
	/**
	 * The track info fields below hold the last lookup result shown by dialog 2;
	 * onSaveInstanceState and onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The screen's own playlist; the playlist manager receiver replaces it when a load or
	 * expansion finishes.
	 */
	Playlist playlist;
	TrackInfoTask trackLoadTask;
	/**
	 * Item whose track info is being looked up; non-null means a lookup is pending, and it is
	 * saved as GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	private ServiceConnection audioConnection = new AudioServiceConnection3(this);
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so the receivers
	 * can compare it with the no-track text.
	 */
	String statusText;
	private ImageView albumArtView;
	AudioService audioService;
	/**
	 * Drives the blinking of the time view; the static ticker helpers start and stop the blink.
	 */
	ProgressTicker progressAnimator = new ProgressTicker(new BlinkTask(this));
	/**
	 * Posted on the time view one second after refreshPlaybackUi sees the service playing.
	 */
	Runnable progressTicker = new ProgressUpdater3(this);
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	SeekBar seekBar;
	TextView timeView;
	private ServiceConnection playerConnection = new CacheServiceConnection4(this);
	AudioCacheService audioCacheService;
	boolean hasTrackInfoFlag;
	PendingLoader trackInfoLoader;

	/**
	 * True only with a bound cache service, a non-empty URI and an existing file at the path the
	 * cache service gives for that URI.
	 */
	static boolean isTrackCached(Radio56221 listActivity, String uri) {
		return listActivity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(listActivity.audioCacheService.getPath(uri)).exists();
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
	 * The track info lookup is over: clearing the task and item marks it as no longer pending.
	 */
	void finishTrackInfoLookup() {
		trackLoadTask = null;
		trackInfoItem = null;
	}

	/**
	 * Moves the service's position into a fresh playlist and hands that playlist to the service.
	 * If the service plays a different playlist that does not match the new one, nothing is pushed
	 * and the service keeps its own. Example: the service is on item X with URI u at index 4, and
	 * the new expanded list holds u at index 6; when index 4 of the service list no longer holds
	 * the service's current item, indexOf or indexOfUri yields 6 and the new playlist's current
	 * index becomes 6.
	 */
	static void syncPlaylist(Radio56221 listActivity, Playlist playlist) {
		if (listActivity.audioService != null && playlist != null) {
			Playlist servicePlaylist = listActivity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds the screen's current playlist, the index transfer
				// is skipped and only the playback state is copied.
				if (!servicePlaylist.isIdentical(listActivity.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only while the item at that index is still
					// the service's current item; otherwise that item is searched in the new
					// playlist, first as an item and then by URI, giving -1 if absent.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), listActivity.audioService.getCurrentItem())) {
						AudioItem item = listActivity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index not valid for the new playlist, such as -1, leaves its current
					// index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.setPlaybackState(listActivity.audioService.getState());
			}
			// Reached also when the service had no playlist, which then simply receives the new
			// one.
			listActivity.audioService.setPlaylist(playlist);
			listActivity.audioService.refreshPlaylist();
		}
	}

	/**
	 * Ends the time view's blink and makes the time visible, which marks running playback; nothing
	 * happens without both the animator and the time view.
	 */
	static void startProgressTicker(Radio56221 listActivity) {
		if (listActivity.progressAnimator != null && listActivity.timeView != null) {
			listActivity.progressAnimator.stopBlinking();
			listActivity.timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again when onStop has cleared it; the time text resets to 0:00
	 * even without a seek bar.
	 */
	static void resetSeekBar(Radio56221 listActivity) {
		if (listActivity.seekBar == null) {
			listActivity.seekBar = (SeekBar) listActivity.findViewById(R.id.seekbar);
		}
		if (listActivity.seekBar != null) {
			listActivity.seekBar.setProgress(0);
		}
		listActivity.setTimeText("0:00");
	}

	/**
	 * Starts the time view's blink, which the receivers use to mark a pause.
	 */
	static void stopProgressTicker(Radio56221 listActivity) {
		if (listActivity.progressAnimator != null) {
			listActivity.progressAnimator.startBlinking();
		}
	}
	
	/**
	 * Builds the share text for one item: the title, then album, artist and year in parentheses,
	 * then the URI when the item asks to share it, all put into the listening_to string. Example:
	 * title Song, album A, no artist, year 1999 gives Song (A, 1999). Without a title the URI or
	 * an empty string is used and nothing else is appended; a null item gives listening_to with an
	 * empty description.
	 */
	private String buildTrackText(AudioItem item) {
		String description;
		if (item != null) {
			description = item.getTitle();
			if (description == null || description.length() <= 0) {
				String string = item.getUri();
				if (string != null && string.length() > 0) {
					description = item.getUri();
				} else {
					description = "";
				}
			} else {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only present parts are joined with commas, so artist and year alone give
				// (Artist, 1999) with no empty slot.
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				if (item.shouldShareUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.getUri();
				}
			}
		} else {
			description = "";
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid position, a non-live
	 * item, and a phone radio when a ringtone is asked for. Only then does SetRingtoneService get
	 * the item, the playlist folder and the type; its outcome comes back through the ringtone
	 * receiver.
	 */
	private void setAsRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE); 
						// A missing telephony manager counts as a phone, so only a device
						// reporting no phone type is refused a ringtone.
						boolean isPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.LOAD", null, this, Radio56221_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56221_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Shows the playlist field in the list, creating the adapter on first use and otherwise
	 * handing it the new playlist, then scrolls to the position saveScrollPosition stored. With
	 * nothing stored both values default to 0, the top of the list.
	 */
	void restoreScrollPosition(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56221));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}


	/**
	 * Sets the order on the screen's playlist and on the service's playlist where either exists,
	 * and stores it as PLAYLIST_MODE; a null message shows no toast.
	 */
	private void applyPlaybackOrder(PlaylistMode ordering, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(ordering);
		}
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null) {
			p.setPlaylistMode(ordering);
		}
		// The same preferences file holds REPEAT_MODE, which the repeat indicator reads back.
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferences = settings.edit();
			if (preferences != null) {
				preferences.putString("PLAYLIST_MODE", ordering.name());
				preferences.commit();
			}
		}
		showMessage(message);
	}

	/**
	 * Same pattern for repeat mode: service, screen playlist, then REPEAT_MODE in the shared file,
	 * which onClick reads to pick the next mode.
	 */
	private void applyRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = this.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferences = settings.edit();
			if (preferences != null) {
				preferences.putString("REPEAT_MODE", mode.name());
				preferences.commit();
			}
		}
		showMessage(message);
	}

	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of the same
	 * toast; null or empty messages are skipped.
	 */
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
	 * Shows exactly one of play and pause when both exist: pause only while the caller says
	 * playing and the screen's playlist is the service's, play otherwise. Buttons are found lazily
	 * while the fields are still null.
	 */
	void updatePlayPauseButtons(boolean playing) {
		playing = playing && this.isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts playback of the playlist index position: the index becomes current, the service
	 * receives the playlist, and a play intent with TRACK_INDEX is sent. When the adapter has no
	 * item there or audioService is null, only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the title view makes refreshPlaybackUi, which sets the title only while
				// titleView is null, take the new now-playing text.
				titleView = null;
				// Without a bound connection the service is bound with the same intent; otherwise
				// the controls refresh now.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	} 

	void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView)findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state and receiver
	 * checks see the intended title.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays of files, titles,
	 * descriptions and types, starting from a descriptor with this screen's name, automatic
	 * expansion, the current order, repeat off and this class as owner. The manager saves it
	 * afterwards and answers with PLAYLIST_EXPANDED or an ERROR broadcast whose ERROR_EXPANDING
	 * status hides the spinner started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.EXPAND", null, this, Radio56221_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
			.setName("Radio56221/radio_playlist_336264_283381_56221")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(this.getPlaybackOrder())
			.setRepeatMode(RepeatMode.OFF)
			.setOwner(this.getClass().getName())
			.build()
			;
		if (playlist != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56221_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56221_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56221_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56221_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56221_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// Without a descriptor the current playlist is shown again and no spinner starts.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			restoreScrollPosition(getListView());
		}
	}

	/**
	 * The order of the playlist, else of the service, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaybackOrder() {
		PlaylistMode order = null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlaylistMode();
			} else {
				order = audioService != null ? audioService.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
			}
		}
		return order;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// SessionTracker hears of the back press before the activity handles it.
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and the shuffle and repeat indicators; each service action needs
	 * a non-null audioService and goes out as a started-service intent with that service's action
	 * name.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.refreshPlaylist();
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Plays the playlist's current index, or index 0 without a playlist;
						// PLAYER_TYPE 3 is the same value onStart binds with.
						intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
						startService(intent);
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					// While the service holds this playlist it moves to the previous track itself;
					// otherwise only the screen's index moves and the rows are redrawn.
					// isPlaylistPlaying guarantees audioService is non-null here.
					if (isPlaylistPlaying()) {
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
					break;
				}
				case R.id.next: {
					// Same two paths as prev, with the local step passing AdvanceReason.MANUAL.
					if (isPlaylistPlaying()) {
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
					break;
				}
				case R.id.indicator_shuffle_box: {
					// Toggles between the two orders.
					if (getPlaybackOrder() == PlaylistMode.SEQUENTIAL) {
						applyPlaybackOrder(PlaylistMode.SHUFFLE, "Shuffle is on.");
					} else {
						applyPlaybackOrder(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
					}
					break;
				}
				case R.id.indicator_repeat_box: {
					// The current mode is read from preferences, not from the playlist, and
					// advances in a cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With
					// nothing stored it starts from OFF, so the first tap gives ONE_TRACK.
					RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
					switch (mode) {
						case OFF: {
							applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Menu item ids carry the adapter position and group ids pick the action; the position is
	 * shifted by listOffset into a playlist index before use. Each known group counts as handled
	 * even when its checks fail, so super is asked only for unknown groups or an item id of -1.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int oldPosition = item.getItemId();
		if (oldPosition != -1) {
			int position = oldPosition + listOffset;
			switch (item.getGroupId()) {
				// Track info: remembering the item and showing dialog 3 starts the lookup in
				// onPrepareDialog.
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 1: {
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					handled = true;
					break;
				}
				case 2: {
					if (notificationSoundEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					handled = true;
					break;
				}
				case 3: {
					if (alarmSoundEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					handled = true;
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = buildTrackText(audioItem);
								// An empty share text falls back to listening_to with the app
								// title.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.themeId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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
					handled = true;
					break;
				}
				// Downloads of cacheable, non-live items go straight to a bound cache service or,
				// when none is bound, to AudioCacheService as a DOWNLOAD intent. Group 12 asks for
				// no autoplay and group 11 below for autoplay; the last startDownload argument
				// matches the AUTOPLAY extra.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getSource().isLiveStream()) {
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
					handled = true;
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isCacheable()) {
							if (!audioItem.getSource().isLiveStream()) {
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
					handled = true;
					break;
				}
				case 13: {
					// Cancelling needs a bound cache service; without one the request is dropped.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					handled = true;
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deleting works bound or not, through a DELETE intent to
							// AudioCacheService when unbound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.getUri());
							} else {
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				// Groups 14 and 15 both play the item at the position.
				case 14: {
					playTrack(position);
					handled = true;
					break;
				}
				case 15: {
					playTrack(position);
					handled = true;
					break;
				}
				// Pause here and stop in group 17 act only when this playlist is the service's and
				// the position is its current track; autoplay is turned off first.
				case 16: {
					if (audioService != null && playlist != null) {
						boolean oldPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (oldPlaying) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean oldPlaying = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (oldPlaying) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					handled = true;
					break;
				}
				// Restart from the beginning: the service's current track is stopped if it is this
				// position, and the cached progress for the position's URI is set to 0 when a
				// cache service is bound. Example: another track with a bound cache service just
				// gets progress 0; with no cache service and no match nothing changes and the list
				// is not redrawn.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
			}
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen: the radio controls are inflated into the stub, the buttons wired, the
	 * theme applied and state restored from the bundle. The playlist then comes from the manager,
	 * loaded now or from a run already in progress, or is built directly from the resource arrays
	 * when it cannot be expanded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
				stub.setVisibility(View.GONE);
            }
        }
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		boolean restoredState = savedInstanceState != null;
		boolean trackInfoPending = false;
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeColor(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.setHomeEnabled(bar, false);
			ThemeHelper.applyTheme(bar, this.themeId);
		}
		ListView view = getListView();
		registerForContextMenu(view);
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(2134061875);
		}
		if (restoredState) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// a track info lookup in progress counts like an open track info dialog
			trackInfoPending = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				this.setTrackTitle(statusText);
			}
			progressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Only when the manager is idle does the screen start work itself; otherwise it waits for
		// the running load or expansion.
		if (!Radio56221_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56221_track_types, R.array.Radio56221_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while track info is shown or pending, otherwise 86400000
				// ms, which is 24 hours.
				loadPlaylist(showingTrackInfo || trackInfoPending ? 0 : 86400000L);
			} else {
				playlist = new PlaylistBuilder(this)
					.setName("Radio56221/radio_playlist_336264_283381_56221")
					.addTracks(this, R.array.Radio56221_track_files, R.array.Radio56221_track_titles, R.array.Radio56221_track_descriptions, R.array.Radio56221_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(this.getPlaybackOrder())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(this.getClass().getName())
					.build();
				restoreScrollPosition(view);
			}
		} else {
			// After recreation the bundle already restored these flags, so they are computed only
			// on a fresh start.
			if (!restoredState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio56221_track_types, R.array.Radio56221_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion gets its spinner back, deferred until the menu exists if needed.
			if (Radio56221_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	/**
	 * Adds items with the unshifted adapter position as id, which onContextItemSelected shifts by
	 * listOffset. Nothing is added for a position outside the playlist, and the track info item
	 * needs an actual item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item;
		int position = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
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
	 * Dialog 3 is the indeterminate lookup progress with its own cancel listener; dialog 2 shows
	 * results in trackInfoView, kept for onPrepareDialog and onSaveInstanceState; dialog 0 comes
	 * from DialogFactory.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new LookupCancelListener(this));
				break;
			}
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener2(this))
					.create()
					;
				break;
			}
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share provider is set up only with shareActionEnabled, otherwise the share item is
	 * removed. The refresh item stays only when needRefreshAction, and a spinner requested earlier
	 * is shown now that refreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
			com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenActionReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running lookup and drops the references to the service and the album art views.
	 */
	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackLoadTask != null) {
			trackLoadTask.cancel(true);
			trackLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (albumArtView != null) {
			albumArtView.setImageDrawable(null);
			albumArtView.setBackgroundDrawable(null);
			albumArtView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView parent, View view, int oldPosition, long id) {
		// The tapped row is shifted by listOffset into a playlist index; negative results are
		// ignored.
		int position = listOffset + oldPosition;
		if (position >= 0) {
			playTrack(position);
		}
	    super.onListItemClick(parent, view, oldPosition, id);
	}

	/**
	 * Shuffle items leave handled false, so their result comes from ThemeHelper or super; repeat
	 * items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is stored first so the expanded playlist reopens at the same
				// place through restoreScrollPosition.
				saveScrollPosition();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				applyPlaybackOrder(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				applyPlaybackOrder(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.share: {
				startActivity(createShareIntent());
				handled = true;
				break;
			}
		}
		if (handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		// Stores list position, playback state and current track each time the screen pauses.
		saveScrollPosition();
		configurationChanging = false;
	}

	/**
	 * Fills dialog 2 from the track info fields and starts the lookup for dialog 3. In dialog 2,
	 * each of artist, album, year, shoutcast and description shows its heading, line and text only
	 * when the value is non-empty and hides all three otherwise; the title falls back to
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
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
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting makes the runnable run after the current pass on the UI
							// thread, once the description text is in place.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts one of three lookups by item kind and keeps the task in trackLoadTask so
			// onDestroy can cancel it: live streams by URI, assets through a file descriptor,
			// other items by URI.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					RadioMetadataListener2 listener = new RadioMetadataListener2(this, item);
					ItemLoadTask task = new ItemLoadTask(listener);
					trackLoadTask = task;
					task.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					TrackInfoListener2 listener = new TrackInfoListener2(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(listener);
						trackLoadTask = task;
						try {
							String fileName = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Assets sit under the playlist folder when one is set: folder music
							// and file a.mp3 open music/a.mp3, while a null or empty folder opens
							// a.mp3 itself.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							trackLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetTrackRunnable(this, item));
							}
						}
					} else {
						MetadataLoader task = new MetadataLoader(listener);
						trackLoadTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			} else if (handler != null) {
				// Without an item there is nothing to look up, and an error runnable is posted.
				handler.post(new TrackInfoErrorRunnable(this));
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
		// Back from a stop, an expandable playlist is refreshed: re-expanded if last expanded,
		// reloaded with a 24-hour limit if last saved.
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus playlistStatus = Radio56221_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only kept here; onResume applies it to the list view.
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
		// Marks recreation for a configuration change; onPause clears the flag.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate and onRestoreInstanceState read back. The info dialog's
	 * scroll offset is stored only while it is showing, and GettingTrackInfo only while a lookup
	 * is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		View scrollView;
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless bound or already requested, registers each receiver once and
	 * refreshes the controls; the bind intent carries the START action and PLAYER_TYPE 3.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		SessionTracker.onStart(this);
		ThemeHelper.applyTheme(getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only while its field is null; onStop unregisters it and clears
		// the field, so registration and removal stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56221$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56221$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio56221$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels loadTask, unbinds and resets both bind flags, unregisters the receivers
	 * and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio56221_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// View references are dropped so the lazy lookups find them again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		SessionTracker.stopSession();
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * With an active service the text is its now-playing text, skipped when it equals no_track,
	 * plus the current item's URI if shareable; otherwise the screen's current item through
	 * buildTrackText. An empty result falls back to the app title.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildTrackText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.themeId));
		}
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		return share;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, which restoreScrollPosition
	 * hands to setSelectionFromTop; row 12 scrolled 30 px up stores 12 and -30. Playback state and
	 * current index are stored too when a playlist exists.
	 */
	void saveScrollPosition() {
		int position = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = v == null ? 0 : v.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor  = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is remembered in
	 * progressWhenActionReady.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenActionReady = false;
		} else {
			progressWhenActionReady = true;
		}
	}

	/**
	 * True when the screen's playlist matches the service's, whether or not audio is currently
	 * playing.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Also cancels a deferred spinner request.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressWhenActionReady = false;
	}

	/**
	 * Updates controls only while the service holds this playlist. An inactive service shows 0:00;
	 * an active one shows its position, or 0:00 for -1, and schedules the progress ticker after
	 * one second while playing. The title comes from the service only when titleView is null.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int time = audioService.getPosition();
				if (time != -1) {
					setTimeText(DurationFormat.formatMillis(time));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(progressTicker, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager to write Radio56221_playlist.json; completion
	 * arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56221.PlaylistManager.action.SAVE", null, this, Radio56221_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56221_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
}

/*
 * Drives a radio playlist screen. It builds or loads the playlist, lists it, and sends play,
 * pause, stop, skip, cache and ringtone requests to services as intents. onStart binds the audio
 * service and registers three receivers that push service and playlist-manager results back into
 * this activity's fields. onStop saves, unbinds and unregisters, so every service-dependent path
 * checks audioService for null. The playlist field is the screen's own copy, and isPlayingPlaylist
 * decides whether the service's playlist matches it before controls or broadcasts act. Shuffle and
 * repeat choices go to shared preferences, while list position and track info dialog state survive
 * pauses and recreation.
 */
package com.mivorio.dev283381.app336264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Radio56216 extends SherlockListActivity implements View.OnClickListener {

	private View trackInfoView;
	private Toast toast = null;

	/**
	 * Cleared in onStop after unbinding. bindRequested stops onStart and playTrack from binding
	 * again while a bind is pending.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags control both the context menu entries added in onCreateContextMenu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean hasShareAction = false;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists, so
	 * onCreateOptionsMenu can show it later. It is also saved across recreation.
	 */
	private boolean progressVisible;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	AudioService audioService;
	private Radio56216$AudioServiceReceiver audioServiceReceiver;
	private Radio56216$PlaylistManagerReceiver playlistManagerReceiver;
	private Radio56216$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 means the color has not been read yet. onCreate reads it from ThemeHelper once.
	 */
	int themeColor = -1;
	TrackInfoTask trackInfoTask;
	Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	SeekBar seekBar;
	TextView currentTimeView;
	private final Handler handler = new Handler();
	private Parcelable listState;
	/**
	 * Added to every list position to get a playlist index, in clicks and in context menus.
	 */
	private int playlistOffset;
	/**
	 * Blinks the current time while playback is paused. The receivers and resumeIfPaused start and
	 * stop it.
	 */
	ProgressTicker progressController = new ProgressTicker(
			new Radio56216BlinkRunnable(this));
	PendingLoader fetchTask;
	private Radio56216CacheSyncTask loadTask;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageView albumArtView;
	private ServiceConnection audioConnection = new Radio56216PlaybackConnection(
			this);
	private ServiceConnection cacheConnection = new Radio56216CacheConnection(
			this);
	boolean audioCacheBound;
	AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	String statusText;
	boolean pendingCheck = false;
	/**
	 * Posted on the time view one second after updateNowPlaying runs while the service is playing.
	 */
	Runnable positionUpdater = new Radio56216ProgressRunnable(this);

	
	private String describeItem(AudioItem audioItem) {
		// Builds the "listening to" text for an audio item, used as share
		// message
		String itemDescription = "";
		if (audioItem != null) {
			itemDescription = audioItem.getTitle();
			// Without a title, the URI alone is used, and album, artist, composer and the
			// share-URI flag are skipped. A null or empty URI leaves the description empty.
			if ((itemDescription == null)
					|| (itemDescription.length() <= 0)) {
				itemDescription = audioItem.getUri();
				if ((itemDescription != null)
						&& (itemDescription.length() > 0))
					itemDescription = audioItem.getUri();
				else
					itemDescription = "";
			} else {
				String albums = audioItem.getAlbum();
				String artists = audioItem.getArtist();
				String composers = audioItem.getComposer();
				boolean hasAlbums = ((albums != null) && (albums.length() > 0));
				boolean hasArtists = ((artists != null) && (artists.length() > 0));
				boolean hasComposers = ((composers != null) && (composers
						.length() > 0));
				// The present fields are joined in album, artist, composer order. For example,
				// title "Song" with album "A" and composer "C" gives "Song (A, C)".
				if (hasAlbums || hasArtists || hasComposers) {
					itemDescription = itemDescription + " (";
					if (hasAlbums) {
						itemDescription = itemDescription + albums;
						if (hasArtists)
							itemDescription = itemDescription + ", " + artists;
						if (hasComposers)
							itemDescription = itemDescription + ", "
									+ composers;
					} else if (hasArtists) {
						itemDescription = itemDescription + artists;
						if (hasComposers)
							itemDescription = itemDescription + ", "
									+ composers;
					} else if (hasComposers) {
						itemDescription = itemDescription + composers;
					}
					itemDescription = itemDescription + ")";
				}
				// The URI is appended after a space when the item asks for it to be shared.
				if (audioItem.shouldShareUri()) {
					if (itemDescription.length() > 0)
						itemDescription = itemDescription + " ";
					itemDescription = itemDescription + audioItem.getUri();
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when the description is
		// empty.
		return getString(R.string.listening_to, itemDescription);
	}

	/**
	 * Checks external storage, the playlist, the index and the track kind before starting the
	 * ringtone service, and shows a long toast for each failure instead. Live streams are refused.
	 * The plain ringtone type also needs a telephony radio: a device reporting PHONE_TYPE_NONE, or
	 * with no TelephonyManager, can still set notification or alarm sounds.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				if (audioItem != null) {
					AudioFormat fmt = audioItem.getSource();
					if (fmt.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						boolean phoneAvailable= true;
						if (tm != null) {
							if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
								phoneAvailable = true;
							else
								phoneAvailable = false;
						} else
							phoneAvailable = false;
						// Only TYPE_RINGTONE is blocked without a phone. The service receives the
						// item, the playlist folder and the type.
						if (phoneAvailable || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxMillis as the maximum
	 * age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.action.LOAD",
				null, this, Radio56216_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
				"Radio56216_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into the existing
	 * adapter. It then restores the scroll position saved by savePlaylistPosition; with no saved
	 * values it scrolls to row 0 at offset 0. A null list view skips everything.
	 */
	void updateList(ListView lv) {
		if (lv != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter arrayAdapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_radio56216);
				setListAdapter(arrayAdapter);
			} else {
				PlaylistAdapter audioAdapter;
				if (((audioAdapter = (PlaylistAdapter) getListAdapter()) != null))
					audioAdapter.setPlaylist(playlist);
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				int listIndex = pref.getInt("listIndex", 0);
				int listTop = pref.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's, either of which may be
	 * null. It then stores the enum name under PLAYLIST_MODE in the AudioActivity preferences. A
	 * null or empty message skips the toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null)
			playlist.setPlaylistMode(mode);
		Playlist playing = null;
		if (audioService != null)
			playing = audioService.getPlaylist();
		if (playing != null)
			playing.setPlaylistMode(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app336264.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Sets repeat on the service and on the screen's playlist and stores the enum name under
	 * REPEAT_MODE. The repeat toggle in onClick reads that value back to choose the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.setRepeatMode(mode);
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev283381.app336264.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so rapid mode toggles change the text of the existing toast instead of
	 * creating a new one each time.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Show the Pause button when the audio player is playing the
		// playlist. Otherwise, hide the Pause button and show the
		// Play button.
		isPlaying = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		// Once both buttons are found, exactly one of play and pause is visible.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at the path it maps the URI to.
	 * An unbound service, or a null or empty URI, gives false.
	 */
	boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null)
				&& (uri.length() > 0)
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

	private void playTrack(int position) {
		// Mark the chosen track as current before asking the service to
		// play it.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		// The item is taken from the adapter at the same position that was set as the playlist's
		// current index.
		AudioItem item = ((AudioItem) getListAdapter().getItem(
				position));
		if ((item != null) && (audioService != null)) {
			// The service gets this playlist, with auto-play off, before the play intent names the
			// track index.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			i.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
					position);
			startService(i);
			// updateNowPlaying sets the title only while this view is null, so clearing it makes
			// the new track's text appear.
			trackTitleView = null;
			// Without a binding, the play intent also binds the service. When already bound, the
			// screen is updated at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(i, audioConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	void syncServicePlaylist(Playlist newPlaylist) {
		// Carry the service's current track and state over to a newly
		// loaded playlist, then hand it to the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// If the service still holds the screen's old playlist object, no index is carried
				// over. Otherwise the new playlist must match the service's, or the method returns
				// without even handing it over.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the item at that index is the service's
					// current item. Otherwise the current item is searched for in the new
					// playlist, first as an item and then by URI. For example, a track that moved
					// from index 3 to 5 is found at 5.
					if ((index == -1)
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							index = -1;
					}
					// An index of -1, or one out of range, leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state is copied whenever the service had a playlist, even
				// when no index was carried over.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	void setCurrentTime(String text) {
		// Shows the current playback position.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
	 */
	private String ringtoneTypeName(int type) {
		String typeName = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the receivers' no-track checks
		// and the saved instance state see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist with no tracks, the current playback mode and repeat off. The manager
	 * fills it from the four resource arrays, saves it to the JSON file, and broadcasts
	 * PLAYLIST_EXPANDED or an error. If the builder returns null, the existing playlist is redrawn
	 * instead and no progress is shown.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.action.EXPAND",
				null, this, Radio56216_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this).setName(
				"Radio56216/radio_playlist_336264_283381_56216").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(
				getPlaybackMode()).setRepeatMode(RepeatMode.OFF).
				setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio56216_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio56216_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio56216_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio56216_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
					"Radio56216_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateList(getListView());
		}
	}

	/**
	 * Prefers the screen's playlist, then the service's mode, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaybackMode() {
		PlaylistMode playbackMode = null;

		if (playbackMode == null) {
			if (playlist != null) {
				playbackMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				playbackMode = audioService.getPlaylistMode();
			} else
				playbackMode = PlaylistMode.SEQUENTIAL;
		}
		return playbackMode;
	}

	/**
	 * Always OFF, so the playlist receiver gives every loaded or expanded playlist repeat off.
	 */
	final RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	private void savePlaylistPosition() {
		// Remember the list scroll position and the playlist state.
		int listIndex = getListView().getFirstVisiblePosition();
		View child = getListView().getChildAt(0);
		// The first child's top is negative when that row is partly scrolled off. For example, -20
		// makes setSelectionFromTop place the row 20 pixels above the list top on restore.
		int listTop = (child == null) ? 0 : child.getTop();
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// The playback state is stored by enum name and the current track by index.
				// Neither is written when there is no playlist.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound, the screen has a playlist, and matches accepts the
	 * service's playlist. A distinct but matching copy therefore counts.
	 */
	final boolean isPlayingPlaylist() {
		boolean matches = false;
		if ((audioService != null)
				&& (playlist != null)) {
			Playlist servicePlaylist = audioService
					.getPlaylist();
			if (playlist.matches(servicePlaylist)) {
				matches = true;
			}
		}
		return matches;
	}

	/**
	 * While the service is active, the text is the service's now-playing text, skipping empty or
	 * no-track text, plus the stream URI when it may be shared. Otherwise the screen's current
	 * item is described. If nothing results, the app title is shared.
	 */
	private Intent buildShareIntent() {
		StringBuilder shareSb = new StringBuilder();
		if ((audioService != null) && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0)
					&& !title.equals(getString(R.string.no_track)))
				shareSb.append(getString(R.string.listening_to, title));
			AudioItem streamTrack = audioService.getCurrentItem();
			if ((streamTrack != null) && streamTrack.shouldShareUri()) {
				if (shareSb.length() > 0)
					shareSb.append(" ");
				shareSb.append(streamTrack.getUri());
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			shareSb.append(describeItem(playlist.getCurrentItem()));
		}
		if (shareSb.length() == 0)
			shareSb.append(getString(R.string.listening_to, ThemeHelper.getAppTitle(
					this, themeColor)));
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareSb.toString());
		return sendIntent;
	}

	/**
	 * When the refresh item does not exist yet, only progressVisible is set, and
	 * onCreateOptionsMenu starts the spinner later. Once the spinner is shown, the flag is
	 * cleared.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else
			progressVisible = true;
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressVisible = false;
	}

	/**
	 * Called when the service is found paused on this playlist after binding: the time blinks, as
	 * after a playlist load in the same state.
	 */
	void resumeIfPaused() {
		if (progressController != null)
			progressController.startBlinking();
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(2);
	}

	final void updateNowPlaying() {
		// Update the title text view, current position text view and
		// play/pause button states whenever the audio service is bound and
		// the playlist is playing.
		if (audioService != null)
			if (isPlayingPlaylist()) {
				if (audioService.isActive()) {
					// The title is set from the service only while the view field is null, which
					// playTrack and onStop arrange by clearing it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int ms = audioService.getPosition();
					// A position of -1 means the service has none and is shown as 0:00.
					if (ms != -1) {
						setCurrentTime(DurationFormat.formatMillis(ms));
					} else {
						setCurrentTime("0:00");
					}
					// While playing, positionUpdater is posted once after 1000 ms. A missing time
					// view skips the post.
					if (audioService.isPlaying() && (currentTimeView != null)) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
 				} else {
 					setCurrentTime("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
	}
	
	/**
	 * Sends the current playlist to the manager to be written to the JSON file. The resulting
	 * PLAYLIST_SAVED broadcast is ignored by the receiver.
	 */
	final void savePlaylist() {
 		Intent intent = new Intent(
				"com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.action.SAVE",
				null, this, Radio56216_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
				"Radio56216_playlist.json");
 		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the screen's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
							null, Radio56216.this, audioService.getClass());
					serviceIntent.putExtra(
							"com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra(
							"com.mivorio.dev283381.app336264.extra.PLAYER_TYPE",
							3);
					startService(serviceIntent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			} else if (viewId == R.id.prev) {
				// The skip buttons go through the service only when it plays this playlist.
				// Otherwise they move the screen's own current index and redraw the rows without
				// playing.
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter ba;
					if ((ba = (BaseAdapter) getListAdapter()) != null) {
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter ba;
					if ((ba = (BaseAdapter) getListAdapter()) != null) {
						ba.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two modes according to getPlaybackMode.
				if (getPlaybackMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the current
				// mode from the stored REPEAT_MODE, which defaults to OFF. For example, a stored
				// ONE_TRACK becomes ALL_TRACKS. valueOf throws on a stored name that is not a
				// RepeatMode.
				switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity",
						MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()))) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id carries the list position. Items with id -1
	 * and unknown groups go to the superclass. Every known group returns true, even when its guard
	 * skipped the work.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int listIndex = item.getItemId();
		if (listIndex == -1)
			handled = super.onContextItemSelected(item);
		else {
			int playlistIndex;
			// Item ids hold list positions as added in onCreateContextMenu, and the offset turns
			// them into playlist indexes.
			playlistIndex = listIndex + playlistOffset;
			switch (item.getGroupId()) {
			case 1:
				if (canSetRingtone) {
					setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (canSetNotification) {
					setAsRingtone(playlistIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (canSetAlarm) {
					setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (canShare) {
					AudioItem audioItem = null;
					if (playlist != null) {
						audioItem = playlist.getItem(playlistIndex);
						if (audioItem != null) {
							String audioDescription = describeItem(audioItem);
							if (audioDescription.length() == 0)
								audioDescription = getString(
										R.string.listening_to,
										ThemeHelper.getAppTitle(this, themeColor));
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, audioDescription);
							startActivity(sendIntent);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				if (playlist != null) {
					// Get the audio item and show its track info.
					AudioItem audioItem = null;
					audioItem = playlist.getItem(playlistIndex);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						// Stores the item and opens the progress dialog, whose onPrepareDialog
						// starts the metadata task.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(playlistIndex);
					// Groups 11 and 12 download a cacheable item that is not a live stream, 11
					// with autoplay and 12 without. When the cache service is not bound, a
					// DOWNLOAD intent reaches it instead.
					if ((playlistItem != null) && playlistItem.isCacheable()) {
						if (playlistItem.getSource().isLiveStream()) {
							// Can't download and cache stream
						} else {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										playlistItem.getUri(), false, true);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev283381.app336264.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"com.mivorio.dev283381.app336264.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						} // if (streaming)
					} // if (downloadable)
				} // if (playlist != null)
				break;
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(playlistIndex);
					if ((playlistItem != null) && playlistItem.isCacheable()) {
						if (playlistItem.getSource().isLiveStream()) {
							// Can't download and cache stream
						} else {
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										playlistItem.getUri(), false, false);
							} else {
								Intent intent = new Intent(
										"com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD",
										null, this, AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev283381.app336264.extra.FROM_URI",
										playlistItem.getUri());
								intent.putExtra(
										"com.mivorio.dev283381.app336264.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						} // if (streaming)
					} // if (downloadable)
				} // if (playlist != null)
				break;
			case 13:
				// Cancelling requires the bound cache service; without it, nothing happens.
				if ((playlist != null)
						&& (audioCacheService != null)) {
					AudioItem playlistItem = playlist.getItem(playlistIndex);
					if (playlistItem != null) {
						audioCacheService.cancelDownload(playlistItem
								.getUri());
					}
				}
				break;
			case 14:
				playTrack(playlistIndex);
				break;
			case 15:
				playTrack(playlistIndex);
				break;
			case 16:
				// Groups 16 and 17 pause or stop only when the service plays this playlist and the
				// chosen index is its current track.
				if ((audioService != null)
						&& (playlist != null)) {
					Playlist currentPlaylist = audioService
							.getPlaylist();
					boolean isCurrentPlaylist = playlist
							.matches(currentPlaylist)
							&& playlist.isCurrentIndex(playlistIndex);
					if (isCurrentPlaylist) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(), null, Radio56216.this,
								audioService.getClass()));
					}
				}
				break;
			case 17:
				if ((audioService != null)
						&& (playlist != null)) {
					Playlist currentPlaylist = audioService
							.getPlaylist();
					boolean isCurrentPlaylist = playlist
							.matches(currentPlaylist)
							&& playlist.isCurrentIndex(playlistIndex);
					if (isCurrentPlaylist) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(), null, Radio56216.this,
								audioService.getClass()));
					}
				}
				break;
			case 18:
				if ((audioService != null)
						&& (playlist != null)) {
					Playlist currentPlaylist = audioService
							.getPlaylist();
					// Resets the item's cache progress to 0, stopping playback first when the item
					// is the current track. The rows redraw only if something was reset.
					boolean needRefresh = false;
					if (playlist.matches(currentPlaylist)
							&& playlist.isCurrentIndex(playlistIndex)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.stop();
						if (audioCacheService != null)
							audioCacheService.setProgress(
									playlist.getItemUri(playlistIndex), 0);
						needRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(
								playlist.getItemUri(playlistIndex), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						BaseAdapter ba;
						if ((ba = (BaseAdapter) getListAdapter()) != null) {
							ba.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(playlistIndex);
					if (playlistItem != null) {
						// Deletes the cached file directly, or through a DELETE intent when the
						// cache service is not bound.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlistItem.getUri());
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev283381.app336264.AudioCache.action.DELETE",
									null, this, AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev283381.app336264.extra.FROM_URI",
									playlistItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Inflates the radio controls, wires the buttons, applies the theme, and restores track info
	 * and status from saved state. It then obtains the playlist: an expandable playlist is loaded
	 * from its saved file, and a fixed one is built at once from the resource arrays. When the
	 * manager is already busy, only the flags and the progress are restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		boolean trackInfoActive = false;
		
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				// If inflating the stub yields no view, the stub is hidden.
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = ((ImageButton) findViewById(R.id.stop));
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		if (themeColor == -1) {
			themeColor = ThemeHelper.getThemeColor(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}
		ListView lv = getListView();
		registerForContextMenu(lv);
		View frost = findViewById(R.id.background_frosting);
		if (frost != null) {
			frost.setBackgroundColor(0x7F333333);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Note: The Track being examined may be null if user has not yet
			// clicked on a track
			trackInfoItem = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			// Track info counts as active when a lookup was in progress or the dialog was open.
			trackInfoActive = (trackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressVisible = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		// When the manager already reports a load or expansion under way, no new request is sent.
		if (!Radio56216_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio56216_track_types,
					R.array.Radio56216_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The load accepts a saved file up to 24*60*60*1000 = 86,400,000 ms (one day) old,
				// or passes 0 when track info was active.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 24 * 60 * 60 * 1000 : 0);
			} else {
				playlist = new PlaylistBuilder(this).setName("Radio56216/radio_playlist_336264_283381_56216").
						addTracks(this, R.array.Radio56216_track_files,
						R.array.Radio56216_track_titles,
						R.array.Radio56216_track_descriptions,
						R.array.Radio56216_track_types).setExpandMode(ExpandMode.AUTOMATIC).
						setPlaylistMode(getPlaybackMode()).setRepeatMode(RepeatMode.OFF)
						.setOwner(getClass().getName()).build();
				updateList(lv);
			}
		} else {
			// Without saved state, the flags are recomputed from the resource arrays. With saved
			// state, the restored values stand.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56216_track_types,
						R.array.Radio56216_track_files);
			if (Radio56216_PlaylistManager
					.isExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
 		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each entry uses the action as group id and the list position as item id, which
		// onContextItemSelected decodes. An invalid index gives a menu with no header and no
		// entries.
		int playlistIndex = info.position + playlistOffset;
		if ((playlist != null)
				&& playlist.isValidIndex(playlistIndex)) {
			AudioItem audioItem = playlist.getItem(playlistIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone)
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			if (canSetNotification)
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			if (canSetAlarm)
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			if (canShare)
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Dialog 2 shows the track info layout, filled later in onPrepareDialog. Dialog 3 is an
		// indeterminate progress dialog shown while metadata loads. Dialog 0 comes from
		// DialogFactory.
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Radio56216ClickListener(this))
					.setOnCancelListener(
							new Radio56216DismissListener(this)).create();
			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new Radio56216CancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is kept only when hasShareAction is set, and it gets the current share
		// intent.
		if (hasShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item
						.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				actionProvider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		mi.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only when needRefreshAction is set, and progress requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) {
				showRefreshProgress();
			}
		} else {
			// With refreshMenuItem cleared, later progress calls only set the flag.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);
		super.onDestroy();
		AudioService svc = audioService;
		// Cancels a running track info task and drops the references to the service, the item and
		// the album art.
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

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + playlistOffset;
		// Negative indexes after the offset are ignored.
		if (index >= 0)
			playTrack(index);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so updateList can restore it when the expanded
			// playlist arrives.
			savePlaylistPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		// The shuffle items leave handled false, so they also reach ThemeHelper and the
		// superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat items count as handled only when a playlist exists; otherwise they fall
			// through too.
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
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}
		if (!handled) {
			if (ThemeHelper.handleMenuItem(this, item))
				handled = true;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		// Saves the scroll position and playlist state on every pause. retainingInstance is reset
		// here because onRetainNonConfigurationInstance sets it only during a configuration
		// change.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field switches its heading, divider and text together, and all three
			// are hidden when the value is empty. A missing title shows track_has_no_title
			// instead.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv;
				tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null)
							&& (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(
						R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						ScrollView sv;
						sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// The restoring scroll is posted to the ScrollView instead of being
							// applied during this preparation pass.
							sv.post(
									new Radio56216ScrollRunnable(this,
											sv));
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// The task is chosen by item kind: live streams use ItemLoadTask, assets use
			// AssetLoadTask on the asset's file descriptor, and other items use MetadataLoader.
			// The chosen task is kept in trackInfoTask so onDestroy can cancel it.
			AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				AudioFormat fmt = audioItem.getSource();
				boolean isLiveStream;
				isLiveStream = fmt.isLiveStream();
				if (isLiveStream) {
					trackInfoItem = audioItem;
					Radio56216MetadataCallback metadataCallback = new Radio56216MetadataCallback(this,
							trackInfoItem);
					ItemLoadTask fetchTask = new ItemLoadTask(
							metadataCallback);
					trackInfoTask = fetchTask;
					fetchTask.execute(new String[] { trackInfoItem.getUri() });
				} else {
					trackInfoItem = audioItem;
					Radio56216TrackInfoCallback trackInfoCallback =
							new Radio56216TrackInfoCallback(this, trackInfoItem);
					if (audioItem.isAsset()) {
						AssetLoadTask assetLoadTask = new AssetLoadTask(
								trackInfoCallback);
						trackInfoTask = assetLoadTask;
						try {
							String uri = trackInfoItem.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							// Asset paths are prefixed with the playlist folder. For example,
							// folder "music" and URI "a.mp3" give "music/a.mp3".
							if ((folder != null) && !"".equals(folder))
								uri = folder + "/" + uri;
							assetLoadTask
									.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio56216PlayRunnable(this,
										audioItem));
							}
						}
					} else {
						MetadataLoader metadataLoader = new MetadataLoader(
								trackInfoCallback);
						trackInfoTask = metadataLoader;
						metadataLoader.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// Without an item, Radio56216ToastRunnable is posted through the handler.
				if (handler != null) {
					handler.post(new Radio56216ToastRunnable(this));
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
		// For an expandable playlist, the stored manager status decides the refresh. EXPANDED
		// expands again, SAVED reloads with a one-day maximum age, and any other status does
		// nothing.
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus status = Radio56216_PlaylistManager
					.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list state is applied once in onResume and then cleared.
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves everything onCreate reads back. The scroll offset is written only while the track
		// info dialog is showing.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
 		SessionTracker.onStart(this);
		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds the audio service once, guarded by bindRequested. Each receiver is registered only
		// if not already registered, and all stay registered until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev283381.app336264.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(intent,
					audioConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio56216$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio56216$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.mivorio.dev283381.app336264.Radio56216.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio56216$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs last, after the receivers are registered, to bring the controls up to date with a
		// service that is already bound.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
 		// Saves an expandable playlist unless the manager is already saving or expanding it.
 		if (playlistExpandable && !Radio56216_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			// Both flags are cleared so the next onStart binds again.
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
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes the receivers and updateNowPlaying look them up again.
		// While seekBar is null, position broadcasts update only the time text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
 		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}

}

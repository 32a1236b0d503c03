/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives a separate
 * AudioService that does the playing. onStart binds to the service and registers three receivers
 * (audio state, ringtone results, playlist manager results) that write back into this activity's
 * package-private fields and methods; onStop saves, unbinds and unregisters them. The playlist
 * comes from Radio56204_PlaylistManager through LOAD and EXPAND requests whose results arrive by
 * broadcast, or is built at once from resource arrays when no track can be expanded. User actions
 * reach the service as startService intents carrying the service's own action strings, while
 * shuffle, repeat and the list scroll position are kept in shared preferences.
 */
package com.mivorio.dev283381.app336264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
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

public class Radio56204 extends SherlockListActivity implements View.OnClickListener {

    /**
     * The playlist shown and sent to the service; null until onCreate builds it or the playlist
     * receiver assigns a loaded or expanded one, so most uses check it.
     */
    Playlist playlist;

	/**
	 * The refresh menu item, null until the options menu is built or when the menu has no refresh
	 * action; spinner requests made while it is null wait in progressWhenReady.
	 */
	private MenuItem refreshItem;

	/**
	 * True when the resource tracks include an expandable one; then onStop saves the playlist and
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * A spinner request made before the menu existed, replayed by onCreateOptionsMenu and cleared
	 * by hideRefreshProgress.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set in onCreate and carried across
	 * recreation through the saved state.
	 */
	private boolean needRefreshAction;

	private Radio56204$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means the theme color has not been read yet; onCreate reads it once.
	 */
	int themeColor = -1;

	private ImageView backgroundView;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Track info dialog state: the text fields and showingTrackInfo go into the saved state and
	 * come back in onCreate, and trackInfoItem is non-null while a lookup is running.
	 */
	boolean showingTrackInfo;
	TrackInfoTask trackInfoLoader;
	AudioItem trackInfoItem;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;

	/**
	 * Found lazily by setTimeText; also the view on which the position updater is posted.
	 */
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Found lazily by the audio receiver and cleared in onStop, so it is looked up again after
	 * each restart.
	 */
	SeekBar seekBar;

	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing; saved across
	 * recreation and compared with the no-track string by the receivers.
	 */
	String statusText;

    /**
     * One toast reused by showToast, so quick toggles replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

	/**
	 * The audio service in use; null whenever none is known, so uses here check it directly or
	 * through isPlaylistActive, and onDestroy drops it.
	 */
	AudioService audioService;
	AudioCacheService cacheService;

	private Radio56204$AudioServiceReceiver audioServiceReceiver;
	private Radio56204$SetRingtoneReceiver ringtoneReceiver;

	/**
	 * onStop unbinds only when serviceBound is set and then clears both flags; bindRequested keeps
	 * onStart from binding again while a request is outstanding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context menu entries and their handling; only sharing starts
	 * enabled, and nothing in this class changes them.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean hasShareAction = false;

	PendingLoader loadingTask;

	boolean cacheReady;
	boolean flagPending = false;

	/**
	 * Created with the activity, so runnables posted through it run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	private CacheSyncTask2 trackLoadTask;
	private ServiceConnection audioConnection = new AltPlaybackServiceConnection(Radio56204.this);
	/**
	 * Blinks the time display while playback is paused; the Stopped, Playing and Preparing states
	 * stop it again.
	 */
	ProgressTicker indicatorController = new ProgressTicker(
            new AltIconBlinkTask(Radio56204.this));

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;
	/**
	 * List scroll state held from onRestoreInstanceState until onResume applies it.
	 */
	private Parcelable listState;
	/**
	 * Posted on the time view one second after updatePlaybackUi while the service is playing.
	 */
	Runnable positionUpdater = new AltProgressUpdater(Radio56204.this);
    /**
     * Added to adapter positions to get playlist indexes; nothing in this class assigns it, so it
     * stays 0.
     */
    private int listOffset;

	private ServiceConnection cacheConnection = new AltCacheServiceConnection(Radio56204.this);

	/**
	 * Builds the share text for one track: the title, then the non-empty album, artist and year in
	 * parentheses joined with ", ", then the URI when the item asks for it to be shared. For title
	 * "Song", no album, artist "Band" and year "1999" the inner text is "Song (Band, 1999)". The
	 * result is always wrapped in the listening_to string, even for a null item.
	 */
	private String buildTrackText(AudioItem item) {
		String trackText = "";
		if (item != null) {
			trackText = item.getTitle();
			if (trackText != null && trackText.length() > 0) {
				String album = item.getAlbum();
				String artist= item.getArtist();
				String date = item.getYear();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					trackText += " (";
					if (hasAlbum) {
						trackText += album;
						if (hasArtist) {
							trackText += ", " + artist;
						}
						if (hasDate) {
							trackText += ", " + date;
						}
					} else if (hasArtist) {
						trackText += artist;
						if (hasDate) {
							trackText += ", " + date;
						}
					} else if (hasDate) {
						trackText += date;
					}
					trackText += ")";
				}
				if (item.shouldShareUri()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item.getUri();
				}
			} else {
				// Without a title the URI stands alone, and a null or empty URI becomes an empty
				// string.
				trackText = item.getUri();
				if (trackText == null || trackText.length() <= 0) {
					trackText = "";
				} else {
					trackText = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Asks SetRingtoneService to install the track at the position as the given sound type, after
	 * checking in order that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones, that the device has a phone radio. Each
	 * failed check shows a long toast and sends nothing. The type must be one of the three
	 * RingtoneManager types, as getTypeLabel throws for any other.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.getSource().isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without a TelephonyManager the device is treated as having telephony, so the
					// ringtone check passes.
					boolean hasTelephony = true;
					TelephonyManager telManager = (TelephonyManager) getSystemService(
							Context.TELEPHONY_SERVICE);
					if (telManager != null) {
						int phoneType = telManager.getPhoneType();
						hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
					}
					if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					// The item, the playlist folder and the type travel as extras; the ringtone
					// receiver listens for the service's RINGTONE_SET and ERROR broadcasts.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds; the playlist receiver handles PLAYLIST_LOADED, and PLAYLIST_NOT_LOADED by
	 * expanding from resources.
	 */
	private void loadPlaylist(long interval) {
		Intent intent =
			new Intent("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.LOAD", null,
					Radio56204.this, Radio56204_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
				"Radio56204_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", interval);
		startService(intent);
	}

	/**
	 * Puts the current playlist in the list: the first call creates a PlaylistAdapter, later calls
	 * hand the playlist to the existing adapter, which must therefore be a PlaylistAdapter. It
	 * then scrolls back to the row and pixel offset that saveListPosition stored, 0 and 0 when
	 * none were saved. A null list skips everything.
	 */
	void refreshList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Radio56204.this,
						playlist, R.layout.audio_list_row_radio56204));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // For example listIndex 12 and listTop -30 put row 12 at the top with its first 30
                // pixels scrolled out of view.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
		}
	}

	/**
	 * Sets the shuffle mode on the screen's playlist and on the service's playlist, which may be a
	 * different object, then stores the mode name under PLAYLIST_MODE in the shared
	 * "AudioActivity" preferences with a synchronous commit and shows the toast when one is given.
	 */
	private void setPlaylistMode(PlaylistMode mode, String toast) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService
					.getPlaylist();
		}
		if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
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
	 * Same order for repeat mode: service, playlist, then REPEAT_MODE in the same preferences,
	 * which the repeat button reads back to pick the next mode.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor =
				prefs.edit();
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
	 * From API 33 receivers registered at run time take an export flag, and RECEIVER_NOT_EXPORTED
	 * keeps broadcasts from other apps out; older versions have only the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
	    if (message != null && message.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(Radio56204.this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(message);
	            toast.show();
	        }
	    }
	}

	/**
	 * The pause button shows, and play hides, only when playback is on and this screen's playlist
	 * is the service's; otherwise play shows. Buttons are found lazily and missing ones are
	 * skipped.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean isValid = isPlaying && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isValid) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isValid) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if a cached copy of the given track exists on disk.
	boolean isCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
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
	 * Starts the track at the playlist index: marks it current, hands the playlist to the service
	 * with auto-play off and sends the service's play action with TRACK_INDEX. The item is read
	 * through the list adapter, so the adapter must already be set, and nothing is sent without an
	 * item or a service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);

			String action = audioService.getPlayAction();
			Class<?> serviceClass = audioService.getClass();
			Intent intent = new Intent(action, null, Radio56204.this, serviceClass);
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the title view reference makes the next updatePlaybackUi set the title from
			// the service's now-playing text, since it only does that when the reference is null.
			trackTitleView = null;
			// The play intent doubles as the bind intent when no binding exists yet; when bound,
			// the screen is updated at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track.
	void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				// A service playlist that is neither this screen's playlist nor a match for the
				// new one belongs to other playback, and the method returns without handing
				// anything over.
				if (!audioPlaylist.isIdentical(playlist)) {
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item is the service's current
					// item; otherwise that item is searched in the new playlist by item, then by
					// URI. Example: index 4 holds another track while the service plays X, and X
					// sits at 2 in the new list, so the new current index becomes 2; if X is not
					// found the result is -1 and the new current index is left alone.
					int position = audioPlaylist.getCurrentIndex();
					if (position == -1
							|| !AudioItem.isSameItem(audioPlaylist.getItem(position),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							position = newPlaylist.indexOf(item);
							if (position == -1) {
								position = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes the service's playback state whenever the service had a
				// playlist; with none, it is handed over without this step.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * The view is found once and then reused; onStop does not clear it.
	 */
	void setTimeText(String duration) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(duration);
		}
	}

	/**
	 * Gives the toast label for a sound type; any value other than the alarm, notification and
	 * ringtone types throws.
	 */
	private String getTypeLabel(int type) {
		String typeLabel = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state and the
	 * receivers still see the latest text.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track resource arrays. The
	 * playlist sent carries only the name, automatic expand mode, the current shuffle mode, repeat
	 * OFF and this class as owner, with no tracks added, unlike onCreate's builder. The request
	 * also names the JSON file and sets SAVE_AFTER_EXPANDING, and the refresh spinner shows until
	 * the playlist receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	final void expandPlaylist() {
		Intent intent =
			new Intent("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.EXPAND", null,
					Radio56204.this, Radio56204_PlaylistManager.class);
		Playlist playlist =
			new PlaylistBuilder(Radio56204.this)
					.setName("Radio56204/radio_playlist_336264_283381_56204")
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
		if (playlist != null) {
			String itemsKey = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
			intent.putExtra(itemsKey, playlist);
			String filesKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
			intent.putExtra(filesKey, R.array.Radio56204_track_files);
			String titlesKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
			intent.putExtra(titlesKey,
					R.array.Radio56204_track_titles);
			String descKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			intent.putExtra(descKey,
					R.array.Radio56204_track_descriptions);
			String typeKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			intent.putExtra(typeKey,
					R.array.Radio56204_track_types);
			String playlistKey =
				"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
			intent.putExtra(playlistKey,
					"Radio56204_playlist.json");
			intent.putExtra(
					"com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder gives nothing, the list is redrawn with the playlist already held.
			Toast.makeText(Radio56204.this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * The mode of the playlist, else of the service, else SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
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
	 * Stores the first visible row and its top pixel offset for refreshList, plus the playlist's
	 * playback state and current index, in this activity's own preferences, a file separate from
	 * the "AudioActivity" one that holds the modes.
	 */
	private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        // Get top of the list and store it with the position
        View v = getListView().getChildAt(0);
        // With no visible child the offset is 0.
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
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

	/**
	 * True only when a service is known and its playlist matches this screen's; the receivers and
	 * the prev and next buttons use it to decide whether the service is in charge.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the text for the share action: with an active service, the now-playing text wrapped
	 * in listening_to (skipped when empty or the no-track string) plus the current URI when the
	 * item allows sharing it; otherwise the current playlist item through buildTrackText. If
	 * nothing was produced the app title is shared instead.
	 */
	private Intent createShareIntent() {
		String text = "";
		if (audioService != null && audioService.isActive()) {
			String trackText = audioService.getNowPlayingText();
			if (trackText != null && trackText.length() > 0 &&
					!trackText.equals(getString(R.string.no_track))) {
				trackText = getString(R.string.listening_to, trackText);
				text = trackText;
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
				text = buildTrackText(item);
			}
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		return shareIntent;
	}

	private void showRefreshProgress() {
		// With no menu item yet the request is stored in progressWhenReady and shown once
		// onCreateOptionsMenu finds the item.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		// The pending flag is cleared too, so a menu built later shows no stale spinner.
		progressWhenReady = false;
	}

	/** The repeat mode handed to the service: OFF, as every playlist built or loaded here has. */
	static RepeatMode currentRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Called when the service is found paused on this playlist after binding: the time blinks, as
	 * the receivers make it do on Paused.
	 */
	void resumePlayback() {
		if (indicatorController != null) {
			indicatorController.startBlinking();
		}
	}

	/** The track info lookup is over: its item and task are dropped. */
	void clearTrackInfoLoading() {
		trackInfoItem = null;
		trackInfoLoader = null;
	}

	/** A new track info dialog starts scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Runs only when the service holds this screen's playlist. With an active service it sets the
	 * title if the view reference was dropped, shows the position (-1 becomes 0:00) and, while
	 * playing, posts the position updater in one second; an inactive service shows 0:00. The
	 * buttons are updated last.
	 */
	final void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentTime = audioService.getPosition();
				if (currentTime != -1) {
					setTimeText(DurationFormat.formatMillis(currentTime));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(positionUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	/**
	 * Sends the current playlist to the playlist manager's SAVE action under the same JSON file
	 * name that LOAD and EXPAND use.
	 */
	final void savePlaylist() {
		Intent intent =
			new Intent("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.action.SAVE", null, Radio56204.this,
					Radio56204_PlaylistManager.class);
		String playlistKey =
			"com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
		intent.putExtra(playlistKey,
				"Radio56204_playlist.json");
		String key = "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
		intent.putExtra(key, playlist);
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

	/**
	 * Handles the control buttons. Play hands the playlist to the service and starts the current
	 * track (index 0 without a playlist); pause and stop send the service's own actions. Prev and
	 * next go to the service only when it holds this playlist; otherwise they just move the local
	 * selection and redraw the rows. With no service, play, pause and stop do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			Intent intent = null;
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				String action = audioService.getPlayAction();
				Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, Radio56204.this, serviceClass);
				intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE",
						3);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			Intent intent = null;
			if (audioService != null) {
				String action = audioService.getPauseAction();
				Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, Radio56204.this, serviceClass);
				startService(intent);
			}
		} else if (id == R.id.stop) {
			Intent intent = null;
			if (audioService != null) {
				String action = audioService.getStopAction();
				Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, Radio56204.this, serviceClass);
				startService(intent);
			}
		} else if (id == R.id.prev) {
			Intent intent = null;
			if (isPlaylistActive()) {
				String action = audioService.getPreviousAction();
				Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, Radio56204.this, serviceClass);
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			Intent intent = null;
			if (isPlaylistActive()) {
				String action = audioService.getNextAction();
				Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, Radio56204.this, serviceClass);
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle_box) {
			// Any mode other than SEQUENTIAL counts as on, so a tap turns it back to SEQUENTIAL.
			if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
				setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
			} else {
				setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
		} else if (id == R.id.indicator_repeat_box) {
			// The current repeat mode is read from preferences, not from the playlist, and cycles
			// OFF, ONE_TRACK, ALL_TRACKS, then OFF again; the stored name must be a RepeatMode
			// constant or valueOf throws.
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
			}
		}
	}

	/**
	 * The menu item id is the adapter position that onCreateContextMenu stored, and the group id
	 * picks the action. An id of -1, or a group with no case, goes to the superclass, and
	 * listOffset turns the position into a playlist index before any case runs.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		boolean handled = position != -1;
		if (handled) {
            position += listOffset;
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4: { // share
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String description = buildTrackText(audioItem);
							if (description.length() == 0) {
								description = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			case 6: // track info
				if (playlist != null) {
			    	AudioItem audioItem = playlist.getItem(position);
			    	if (audioItem != null) {
			    		audioItem.getSource().isLiveStream();
			    		// The chosen item is kept for dialog 3, whose preparation starts the
			    		// lookup task.
			    		trackInfoItem = audioItem;
			    		showDialog(3);
			    	}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Only cacheable items that are not live streams are downloaded; with a cache
					// service the download starts directly, otherwise a DOWNLOAD intent starts the
					// service with the same URI and auto-play set true.
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getSource().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, true);
						} else {
							Intent cacheIntent =
								new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null,
										Radio56204.this, AudioCacheService.class);
							String uri = "com.mivorio.dev283381.app336264.extra.FROM_URI";
							cacheIntent.putExtra(uri, audioItem.getUri());
							cacheIntent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.getSource().isLiveStream()) {
						// Same as download-and-play, but with auto-play false on both paths.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.getUri(), false, false);
						} else {
							Intent cacheIntent =
								new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null,
										Radio56204.this, AudioCacheService.class);
							String uri = "com.mivorio.dev283381.app336264.extra.FROM_URI";
							cacheIntent.putExtra(uri, audioItem.getUri());
							cacheIntent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs the cache service; without it nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: { // pause current track
				if (audioService != null && playlist != null) {
					// Acts only when the row is the current track of the playlist the service
					// holds; the stop case below uses the same test.
					boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
										&&
										playlist.isCurrentIndex(position);
					if (isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						String action = audioService.getPauseAction();
						Class<?> serviceClass = audioService.getClass();
						Intent intent = new Intent(action, null, Radio56204.this, serviceClass);
						startService(intent);
					}
				}
				break;
			}
			case 17: { // stop current track
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
										&&
										playlist.isCurrentIndex(position);
					if (isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						String action = audioService.getStopAction();
						Class<?> serviceClass = audioService.getClass();
						Intent intent = new Intent(action, null, Radio56204.this, serviceClass);
						startService(intent);
					}
				}
				break;
			}
			case 18: // re-cache track
				if (audioService != null && playlist != null) {
					boolean changed;
					// Don't cache a file while it's playing
					boolean isCurrentItem = playlist.matches(audioService.getPlaylist())
										&&
										playlist.isCurrentIndex(position);
					// The playing track is stopped before its cache progress is reset to 0, other
					// tracks are reset directly, and the rows redraw whenever either happened.
					if (isCurrentItem) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.stop();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes through the cache service, or through a DELETE intent when
						// none is known.
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent cacheIntent =
								new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null,
										Radio56204.this, AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI",
									audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the screen: inflates the list layout and the radio controls, wires play, pause and
	 * stop, themes the action bar, restores track info and spinner state, then gets the playlist.
	 * With the playlist manager idle, an expandable playlist is loaded through it and any other is
	 * built from resources and shown at once; with the manager busy, its result arrives later
	 * through the receiver that onStart registers.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
        	int resId = R.layout.radio_controls;
    		controls.setLayoutResource(resId);
    		controls.setInflatedId(-1);
    		View controlView = controls.inflate();
    		if (controlView == null) {
    			controls.setVisibility(View.GONE);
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

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
    		ThemeHelper.setHomeEnabled(actionBar, false);
    		ThemeHelper.applyTheme(actionBar, themeColor);
    	}

		final ListView list = getListView();
		registerForContextMenu(list);

		View frost = findViewById(R.id.background_frosting);
        if (frost != null) {
            frost.setBackgroundColor(0x7F333333);
        }

		// Restore state, if present
	    boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	// A saved item means a track info lookup was running; it sets the load age below.
        	trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		gettingTrackInfo = true;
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
        	progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load or build the playlist unless the playlist manager is already busy with it.
        if (!Radio56204_PlaylistManager.isLoading(Radio56204.this)) {
        	// Update only if the playlist has at least one item that's expandable
        	int typesId = R.array.Radio56204_track_types;
        	int filesId = R.array.Radio56204_track_files;
	        playlistExpandable =
	        	Playlist.isExpandable(Radio56204.this, typesId, filesId);

	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// Saved playlists up to one day old (86400000 ms) are accepted; while track info
	        	// is shown or being fetched the age drops to 0.
	        	long updateInterval = 86400000L;
	        	if (showingTrackInfo || gettingTrackInfo) {
	        		updateInterval = 0;
	        	}
	        	loadPlaylist(updateInterval);
	        } else {
	        	// Load the list from resources
	        	int resId = R.array.Radio56204_track_files;
	        	int titlesId = R.array.Radio56204_track_titles;
	        	int descriptionsId = R.array.Radio56204_track_descriptions;
	        	int typesId2 = R.array.Radio56204_track_types;
	        	PlaylistBuilder builder =
	        		new PlaylistBuilder(Radio56204.this)
	        			.setName("Radio56204/radio_playlist_336264_283381_56204")
	        			.addTracks(Radio56204.this, resId, titlesId,
	        					descriptionsId, typesId2)
	        			.setExpandMode(ExpandMode.AUTOMATIC)
	        			.setPlaylistMode(getPlaylistMode())
	        			.setRepeatMode(RepeatMode.OFF)
	        			.setOwner(getClass().getName());
        		// Playlists with nothing to expand never go through the manager and are shown at
        		// once.
        		playlist = builder.build();
		        refreshList(list);
	        }
        } else {
        	// Only a fresh start recomputes the flags; after recreation the saved values read
        	// above stand.
        	if (savedInstanceState == null) {
        		int typesResId = R.array.Radio56204_track_types;
            	int filesId = R.array.Radio56204_track_files;
	        	playlistExpandable = Playlist.isExpandable(Radio56204.this, typesResId, filesId);
	        	needRefreshAction = playlistExpandable;
        	}
    		if (Radio56204_PlaylistManager.isExpanding(Radio56204.this)) {
    			showRefreshProgress();
    		}
        }
        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

	/**
	 * Builds the per-track menu. Entries store the adapter position as item id, and
	 * onContextItemSelected adds listOffset again. Invalid indexes or a null playlist get no
	 * entries; a null item gets the generic title and no track info entry.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null) {
        	if (playlist.isValidIndex(position)) {
        		AudioItem item = playlist.getItem(position);
        		if (item != null) {
		        	menu.setHeaderTitle(item.getTitle());
		        	menu.add(6, info.position, 0,
		        			R.string.audio_context_menu_track_info);
        		} else {
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
        		}
		        if (ringtoneEnabled) {
		        	menu.add(1, info.position, 0,
		        			R.string.audio_context_menu_ringtone);
		        }
		        if (notificationEnabled) {
		        	menu.add(2, info.position, 0,
		        			R.string.audio_context_menu_notification_sound);
		        }
		        if (alarmEnabled) {
		        	menu.add(3, info.position, 0,
		        			R.string.audio_context_menu_alarm_sound);
		        }
		        if (shareEnabled) {
		        	menu.add(4, info.position, 0,
		        			R.string.audio_context_menu_share);
		        }
        	}
        }
    }

	/**
	 * Dialog 2 shows track info in a freshly inflated view kept in trackInfoView for
	 * onPrepareDialog; dialog 3 is the indeterminate progress shown while track info loads. Other
	 * ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 0:
			return DialogFactory.create(this);
		case 2:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	return new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        		.setView(trackInfoView)
        		.setPositiveButton(android.R.string.ok,
        				new RadioClickListener(this))
        		.setOnCancelListener(
        				new RadioCancelListener(this)).create();
		case 3:
			ProgressDialog dialog = new ProgressDialog(Radio56204.this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(
					new RadioTaskCancelListener(Radio56204.this));
			return dialog;
		}
		return super.onCreateDialog(id);
    }

	/**
	 * The share item stays only when hasShareAction is set, and then gets the current share
	 * intent. The refresh item stays only when needRefreshAction is set, and a spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add the share action, if enabled
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (hasShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider =
					(ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info task and drops the service, the item and the background
	 * drawables.
	 */
	@Override
    protected void onDestroy() {
		SessionTracker.onDestroy(this);
    	super.onDestroy();
    	if (trackInfoLoader != null) {
    		trackInfoLoader.cancel(true);
    		trackInfoLoader = null;
    	}
    	trackInfoItem = null;
    	audioService = null;
    	if (backgroundView != null) {
    		backgroundView.setImageDrawable(null);
        	backgroundView.setBackgroundDrawable(null);
        	backgroundView = null;
    	}
    }

	/**
	 * Rows map to playlist indexes through listOffset; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Refresh stores the list position first, so the list returns to it after expansion. Shuffle
	 * items leave handled false, as do repeat items when there is no playlist, so those fall
	 * through to ThemeHelper and the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Class<?> serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, Radio56204.this, serviceClass);
				startService(intent);
			}
			handled = true;
			break;
    	case R.id.refresh:
    		saveListPosition();
    		expandPlaylist();
    		handled = true;
    		break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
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
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		return handled || ThemeHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * The list position is stored on every pause, and configChanging is reset.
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
     * Dialog 2 is filled only while track info is being shown and its view exists: the title falls
     * back to track_has_no_title, and each of artist, album, year, shoutcast and description shows
     * its heading, line and text when the value is non-empty and hides all three otherwise. Dialog
     * 3 starts the loader suited to trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
        	if (showingTrackInfo && trackInfoView != null) {
	    		TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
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
				    	// The scroll view is handed to ScrollToPosition through a post, so it runs
				    	// after this prepare call returns.
				    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				    	if (scrollView != null) {
							scrollView.post(new ScrollToPosition(this, scrollView));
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
        	AudioItem item = trackInfoItem;
        	if (item != null) {
        		// Live streams are read by ItemLoadTask on the URI, assets by AssetLoadTask on a
        		// file descriptor, other tracks by MetadataLoader on the URI; the running task is
        		// kept in trackInfoLoader.
        		if (item.getSource().isLiveStream()) {
        			trackInfoItem = item;
        			AltStreamInfoListener listener =
						new AltStreamInfoListener(Radio56204.this, item);
					ItemLoadTask loader = new ItemLoadTask(listener);
					trackInfoLoader = loader;
					loader.execute(new String[]{item.getUri()});
        		} else {
        			trackInfoItem = item;
	    			AltTrackInfoListener listener =
	    				new AltTrackInfoListener(Radio56204.this, item);
					if (item.isAsset()) {
						AssetLoadTask loader = new AssetLoadTask(listener);
						trackInfoLoader = loader;
						try {
							String fileName = item.getUri();
							String folderName = playlist != null ? playlist.getFolder() : null;
							// Asset paths get the playlist folder as prefix when it is non-empty:
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							if (folderName != null && !"".equals(folderName)) {
								fileName = folderName + "/" + fileName;
							}
							loader.execute(new AssetFileDescriptor[] {
									getAssets().openFd(fileName) });
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup state is cleared and
							// TrackInfoUpdater is posted for the item instead.
							e.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoUpdater(Radio56204.this, item));
							}
						}
					} else {
						MetadataLoader loader = new MetadataLoader(listener);
						trackInfoLoader = loader;
						loader.execute(new String[]{item.getUri()});
					}
        		}
        	} else {
        		// Without an item, the error toast task is posted.
        		if (handler != null) {
                	handler.post(new TrackInfoErrorToast(Radio56204.this));
                }
        	}
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only expandable playlists are refreshed on restart: an EXPANDED status expands again, SAVED
	 * loads with a one-day age, and other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus status =
				Radio56204_PlaylistManager.getStoredStatus(Radio56204.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long interval = 86400000L;
				loadPlaylist(interval);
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
		// The list state from onRestoreInstanceState is applied once and then dropped.
		if (listState != null) {
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
	    }
		SessionTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate and onRestoreInstanceState read. The track info
	 * scroll offset is taken from the open dialog only while it is shown; otherwise none is stored
	 * and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

		// Only a running lookup stores its item, and onCreate treats its presence as a lookup in
		// progress.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Binds to AudioService with its START action unless already bound or a bind is pending, then
     * registers the three receivers; each is created only when null and onStop nulls it, so each
     * start registers each one once. updatePlaybackUi does nothing while no service is known.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	SessionTracker.onStart(this);
    	ActionBar actionBar = getSupportActionBar();
    	ThemeHelper.applyTheme(actionBar, themeColor);

    	playerType = PodcastPreferences.getPlayerType(this);
    	if (!serviceBound && !bindRequested) {
    		bindRequested = true;
    		Intent startIntent =
    			new Intent("com.mivorio.dev283381.app336264.audio.action.START", null,
    					Radio56204.this, AudioService.class);
    		startIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
	    	bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}

        if (audioServiceReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
	    	filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new Radio56204$AudioServiceReceiver(Radio56204.this);
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
        }
        if (ringtoneReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new Radio56204$SetRingtoneReceiver(Radio56204.this);
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistManagerReceiver == null) {
	    	IntentFilter filter =
	    		new IntentFilter("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev283381.app336264.Radio56204.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
				new Radio56204$PlaylistManagerReceiver(Radio56204.this);
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
        updatePlaybackUi();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving, then unbinds and clears
	 * both flags so the next onStart binds again, and unregisters each receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable &&
				!Radio56204_PlaylistManager.isSaving(Radio56204.this)) {
			savePlaylist();
		}
    	if (trackLoadTask != null) {
    		trackLoadTask.cancel(true);
    		trackLoadTask = null;
    	}
    	if (serviceBound) {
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
    	if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
    	// The title view and seek bar references are dropped so they are found again after a
    	// restart, and the spinner is hidden along with any pending request.
    	trackTitleView = null;
    	seekBar = null;
    	hideRefreshProgress();
		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint() {
	}
}

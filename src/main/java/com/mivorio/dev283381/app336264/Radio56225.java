/*
 * A screen that lists radio tracks and drives their playback through a bound audio service, with
 * play, pause, stop, previous and next buttons, per-track context actions and a track-info dialog.
 * onCreate either builds the playlist straight from resource arrays or, when those arrays can be
 * expanded, asks a playlist-manager service to load a saved copy. Its answers come back as
 * broadcasts, which the receivers registered in onStart apply through the package-level fields and
 * static helpers here. Playback commands go out as service intents. The audio receiver pushes
 * state back into the title, time and button views, which are looked up lazily and cached. onStop
 * saves the playlist, unbinds, unregisters and drops the cached views, so the next start looks
 * them up again.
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

/**
 * The activity is its own click listener, so every control button shares one onClick that switches
 * on the view id.
 */
public class Radio56225 extends SherlockListActivity
		implements View.OnClickListener {

	/**
	 * These are context-menu group ids. onContextItemSelected switches on the group id and reads
	 * the row position from the item id.
	 */
	private static final int			CONTEXT_MENU_RINGTONE_ID = 1;
	private static final int			CONTEXT_MENU_NOTIFICATION_ID = 2;
	private static final int			CONTEXT_MENU_ALARM_ID = 3;
	private static final int			CONTEXT_MENU_SHARE_ID = 4;
	private static final int			CONTEXT_MENU_INFO_ID = 6;
	private static final int			CONTEXT_MENU_PLAY_ID = 14;
	private static final int			CONTEXT_MENU_PAUSE_ID = 16;
	private static final int			CONTEXT_MENU_STOP_ID = 17;
	private static final int			CONTEXT_MENU_STOP_AND_RESET_ID = 18;
	private static final int			CONTEXT_MENU_DOWNLOAD_ID = 11;
	private static final int			CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID = 12;
	private static final int		    CONTEXT_MENU_CANCEL_DOWNLOAD_ID = 13;
	private static final int			CONTEXT_MENU_DELETE_DOWNLOADED_FILE_ID = 19;
	/**
	 * These are dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 * They are looked up apart from the menu group ids, even where the values coincide.
	 */
	private static final int			TRACK_INFO_DIALOG = 2;
	private static final int			CLEAR_DOWNLOADS_DIALOG = 0;
	private static final int			PROGRESS_DIALOG = 3;

	/**
	 * Track-info state: the running lookup task, the item being looked up and the fetched fields.
	 * onSaveInstanceState and onCreate carry these across recreation.
	 */
	TrackInfoTask infoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoDescription,
	trackInfoYear, trackInfoShoutcast;
	int trackInfoScrollY;

    /**
     * -1 means the theme colour has not been read yet, and onCreate loads it once.
     */
    int themeColor = -1;
    private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can show it then.
	 */
	private boolean refreshInProgress;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
    private Radio56225$PlaylistManagerReceiver playlistReceiver;
	private Parcelable listState;
	private CacheStateUpdateTask56213 playlistLoadTask;
	private boolean playlistExpandable;
	private boolean configChanging;

	Playlist playlist;

	/**
	 * Added to list positions to get playlist indexes. Nothing here changes it from 0, so
	 * positions and indexes are equal.
	 */
	private int			trackOffset = 0;

	AudioCacheService cacheService;
	boolean cacheServiceBound;

	private final Handler handler = new Handler();

	private boolean shareProviderEnabled = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	boolean fallbackEnabled = false;

	/**
	 * bindRequested stops a second bindService call while serviceBound is still false. onStop
	 * clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Drives the blinking of the elapsed time while playback is paused.
	 */
	ProgressTicker progressTicker = new ProgressTicker(new TimeBlinkListener(this));
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	TextView currentTimeView;
    SeekBar seekBar;
	private TextView trackTitleView;
	PendingLoader pendingTask;
	/**
	 * Mirrors the text last given to the title view and is saved in the instance state. Receivers
	 * compare against it even when the view reference has been dropped.
	 */
	String statusText;

	AudioService audioService;
	private Radio56225$AudioServiceReceiver audioReceiver;
	private ServiceConnection audioConnection = new AudioServiceConnection56225(this);

	private ServiceConnection secondaryConnection = new SecondaryServiceConnection(this);

	/**
	 * Re-read from the podcast preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Radio56225$SetRingtoneReceiver ringtoneReceiver;

	private ImageView frostingView;

	/**
	 * A single toast is reused, so quick messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	Runnable progressRunnable = new ProgressUpdater56225(this);

	/**
	 * True only when the service is connected and holds a playlist that matches this screen's
	 * playlist. The receivers and control handlers use it to decide whether service state applies
	 * to this screen.
	 */
	final boolean isPlayingPlaylist() {
		return 	(audioService != null) 					&&
				(playlist != null) 						&&
				(playlist.matches(audioService.getPlaylist()));
	}

	static String formatTime(int millis) {
		return DurationFormat.formatMillis(millis);
	}

	/**
	 * Builds "title (album, artist, year)" inside the listening_to string and leaves out empty
	 * parts. For example, title Foo with no album, artist Bar and year 1999 gives Foo (Bar, 1999).
	 * A null item yields listening_to around an empty string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean hasAlbum =  ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = 	((year   != null) && (year  .length() > 0));

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum){
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist){
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear){
						title += year;
					}

					title += ")";
				}

				// Items that share their address get the uri appended after a space.
				if (item.shouldShareUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.getUri();
				}
			} else {
				// With no title the uri stands in, or an empty string when the uri is missing too.
				// The shared-uri suffix is not added on this path.
				title = item.getUri();
				if ((title == null) || (title.length() == 0)) {
					title = "";
				} else {
					title = item.getUri();
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Sends the track to SetRingtoneService once several checks pass. External storage must be
	 * mounted, the playlist and item must exist, and live streams are refused. The ringtone type
	 * also needs a phone radio. Each failed check shows a long toast with the reason instead.
	 */
	private void setTrackAsSound(int index, int type) {
		String 		state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String message = null;
			boolean ok = false;

			if (playlist != null) {
				AudioItem item = 
					(playlist.isValidIndex(index)) ?
						playlist.getItem(index) :
						(null);
				if (item != null) {
					if (item.getSource().isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream, 
										ringtoneTypeName(type));
					} else {
						TelephonyManager tmanager = 
							(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

						boolean ringtoneAllowed;

						// A missing telephony service counts as allowing ringtones; only a device
						// that reports PHONE_TYPE_NONE blocks them.
						if (tmanager == null) {
							ringtoneAllowed = true;
						} else {
							ringtoneAllowed = (tmanager.getPhoneType()!= TelephonyManager.PHONE_TYPE_NONE);
						}

						// Notification and alarm sounds pass whatever the phone type.
						if (ringtoneAllowed || (type != RingtoneManager.TYPE_RINGTONE)) {
							ok = true;

							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM",item);
							// The playlist folder goes along with the item, so the service can
							// locate the item's file relative to it.
							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER",playlist.getFolder());

							intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
						}
					}
				} else {
					message = getString(R.string.error_could_not_get_selected_item);
				}
			} else {
				message = getString(R.string.error_no_playlist);
			}
			// Every path that leaves ok false has set message first, so the toast always has text.
			if (!ok) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			// ringtoneTypeName throws for an unknown type, even on this storage-error path.
			String message = getString(R.string.unable_to_set_no_external_storage, 
											ringtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON copy. expiryInterval is passed as the
	 * maximum age in milliseconds: 86400000 is 24 hours, and onCreate passes 0 while track info is
	 * pending.
	 */
	private void loadPlaylist(long expiryInterval) {
		Intent intent = 
			new Intent(
				"com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.LOAD", 
				null, this, 
				Radio56225_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56225_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls back to the row and pixel offset stored by savePlaybackPosition, which default to 0
	 * and 0 when nothing was stored. A null view skips everything.
	 */
	private void refreshListAdapter(ListView view) {
		if (view != null) {
			if (getListAdapter() == null) {
			    setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56225));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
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
	 * Static entry point that lets the receivers rebuild the list.
	 */
	static void refreshList(Radio56225 activity, ListView view) {
		activity.refreshListAdapter(view);
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * separate object. It then stores the mode name under PLAYLIST_MODE in the shared
	 * AudioActivity preferences. A null or empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		Playlist ap =
				(audioService != null) ?
				audioService.getPlaylist() :
				null;
		if (ap != null) {
			ap.setPlaylistMode(mode);
		}

		SharedPreferences settings = 
				getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next read of the preferences already sees
				// the new mode.
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}

	/**
	 * The service gets the mode through its own setter rather than through its playlist. onClick
	 * reads REPEAT_MODE back to choose the next step in the repeat cycle.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences settings = 
				getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showMessage(message);
		}
	}

	private void showMessage(String message) {
		if ((message != null) && (message.length() > 0)){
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
	 * With checkState false the stopped look is forced: play is shown and pause hidden. With true,
	 * pause shows only while the service holds this screen's playlist. Whenever both buttons exist
	 * they have opposite visibility.
	 */
	private void updatePlayPauseButtons(boolean checkState) {
		boolean playing = checkState && isPlayingPlaylist();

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
	 * Fixed feature flag for this screen: it answers false.
	 */
	static boolean usesSeekBar() {
		return false;
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty and the cache file for
	 * that uri exists on disk.
	 */
	static boolean isCached(Radio56225 activity, String uri) {
		return (activity.cacheService != null) &&
			   (uri != null) && (uri.length() > 0) &&
			   new File(activity.cacheService.getPath(uri)).exists();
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
	 * Makes index current, hands the playlist to the service with autoplay cleared, and sends the
	 * play action with TRACK_INDEX. If no bind exists yet it binds with the same intent; otherwise
	 * it refreshes the views at once.
	 */
	private void playTrack(int index){
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(index);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
				startService(intent);
				// refreshPlaybackUi writes the title only while this reference is null, so
				// clearing it lets the new track's now-playing text through.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service and carries over the service's position and playback state.
	 * Nothing is handed over when the service's list is neither identical to this screen's
	 * playlist nor a match for newPlaylist. A service with no playlist simply receives
	 * newPlaylist.
	 */
	static void syncServicePlaylist(Radio56225 activity, Playlist newPlaylist) {
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Marks the start of the comparisons below; playlists keep no comparison state.
				Playlist.prepareComparison();
				if (!currentPlaylist.isIdentical((Object)activity.playlist)) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					int playlistIndex = currentPlaylist.getCurrentIndex();
					// The service's own index is kept when its item is the one playing. Otherwise
					// the playing item is looked up in newPlaylist, first by item and then by uri.
					// Example: the service's list says index 3 but plays an item that sits at 5 in
					// newPlaylist, so indexOf gives 5.
					if ((playlistIndex == -1) ||
						(!AudioItem.isSameItem(
							currentPlaylist.getItem(playlistIndex),
							activity.audioService.getCurrentItem()))) {

						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							playlistIndex = newPlaylist.indexOf(item);
							if (playlistIndex == -1) {
								playlistIndex = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							playlistIndex = -1;
						}
					}
					// An index of -1, or one beyond newPlaylist's size, leaves newPlaylist's
					// current index as it was.
					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// This also runs on the identical path, so the new list always shows the service's
				// playing or paused state.
				newPlaylist.setPlaybackState(activity.audioService.getState());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.refreshPlaylist();
		}
	}

	static void updateButtons(Radio56225 activity, boolean checkState) {
		activity.updatePlayPauseButtons(checkState);
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	static boolean isRadio() {
		return true;
	}

	/**
	 * Only the three RingtoneManager types have a name. Any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so comparisons against it still
	 * reflect the intended title.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * Clears the field and returns the cleared value.
	 */
	static AudioItem clearTrackInfoItem(Radio56225 activity) {
		activity.trackInfoItem = null;
		return null;
	}

	static boolean usesAudioCache() {
		return false;
	}

	static int resetTrackInfoScroll(Radio56225 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Receivers give every playlist they install this repeat mode, whatever the stored preference.
	 */
	static RepeatMode defaultRepeatMode() {
		return RepeatMode.OFF;
	}

	static TrackInfoTask clearInfoTask(Radio56225 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to the JSON file. The request starts from a playlist built with this screen's name, current
	 * shuffle mode and repeat off, and the spinner shows meanwhile. If the builder returns null, a
	 * toast appears and the list is redrawn from the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = 
			new Intent(
				"com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.EXPAND", 
				null, this, 
				Radio56225_PlaylistManager.class);

		Playlist ole = 
			new PlaylistBuilder(this).
				setName("Radio56225/radio_playlist_336264_283381_56225").
				setExpandMode(ExpandMode.AUTOMATIC).
				setPlaylistMode(currentPlaylistMode()).
				setRepeatMode(RepeatMode.OFF).
				setOwner(this.getClass().getName()).
				build();

		if (ole != null) {
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST",			ole);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",  		R.array.Radio56225_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", 		R.array.Radio56225_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56225_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56225_track_types);

			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56225_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * The mode of the playlist, else of the service, else SEQUENTIAL.
	 */
	final PlaylistMode currentPlaylistMode() {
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
	 * Stores the first visible row and its top offset for refreshListAdapter, plus the playlist's
	 * playback state and current index. Example: row 7 first, with 12 px scrolled above the top,
	 * stores listIndex 7 and listTop -12.
	 */
	private void savePlaybackPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	static void showTrackTitle(Radio56225 activity, String status) {
		activity.setTrackTitle(status);
	}

	static void showCurrentTime(Radio56225 activity, String timeString) {
		activity.setCurrentTime(timeString);
	}
	
	/**
	 * When the service is missing or idle, the label comes from the playlist's current item, or is
	 * empty if nothing is current. When the service is active, the label uses its now-playing
	 * text, skipping the no-track placeholder, plus the item's uri when that is shareable. An
	 * empty label falls back to listening_to with the app title.
	 */
	private  Intent buildShareIntent() {
		String label = "";

		if (audioService == null || (!audioService.isActive())){
			if (playlist == null || playlist.getCurrentIndex() == -1) {
				label = "";
			} else {
				label = buildTrackLabel(playlist.getCurrentItem());
			}
		} else {
			String title = audioService.getNowPlayingText();
			if (title == null || title.length() == 0 ||
				(title.equals(getString(R.string.no_track)))) {
				label = "";
			} else {
				label = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.shouldShareUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			}
		}
		if (label.length() == 0) {
			label = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
		}

	    Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_TEXT, label);
	    return sendIntent;
	}

	/**
	 * Nothing happens until the time view has been looked up. Otherwise blinking stops and the
	 * time is forced visible, since blinking may have left it hidden.
	 */
	static void stopTimeBlink(Radio56225 activity) {
		if ((activity.progressTicker != null) && (activity.currentTimeView != null)) {
			activity.progressTicker.stopBlinking();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the menu item already exists, the spinner goes in at once and the pending flag is
	 * cleared. Otherwise only the flag is set, and onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshProgress(){
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a later menu creation shows no spinner.
	 */
	final void hideRefreshProgress(){
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Also looks up the seek bar if onStop or startup left the reference null.
	 */
	static void resetProgress(Radio56225 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTime("0:00");
	}

	/**
	 * Acts only when the service holds this screen's playlist. An active service sets the title
	 * (only when the view is not cached), then the elapsed time, with position -1 shown as 0:00.
	 * While it is playing, progressRunnable is scheduled one second later. An inactive service
	 * just shows 0:00, and the buttons then follow isPlaying.
	 */
	final void refreshPlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTime(DurationFormat.formatMillis(pos));
					} else {
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						if (currentTimeView != null) {
							// Scheduling goes through the time view, so without that view no
							// progress updates are started.
							currentTimeView.postDelayed(progressRunnable, 1000);
						}
					} 
				} else {
					setCurrentTime("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Sends the current playlist object to the manager, to be written to the same JSON file that
	 * loadPlaylist and expandPlaylist name.
	 */
	final void savePlaylist() {
		Intent intent = 
		new Intent("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.action.SAVE", 
				null, this, 
				Radio56225_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56225_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Blinking starts only when a ticker exists; stopTimeBlink ends it and makes the time visible
	 * again.
	 */
	static void startTimeBlink(Radio56225 activity) {
		if (activity.progressTicker != null) {
			activity.progressTicker.startBlinking();
		}
	}

	static PendingLoader clearPendingTask(Radio56225 activity) {
		activity.pendingTask = null;
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The session tracker is told before the activity finishes.
		SessionTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays its current index, or 0 without a playlist,
	 * with player type 3. Previous and next go through the service only when it holds this
	 * playlist; otherwise they move the local cursor and redraw. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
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
			} else if (id == R.id.next) {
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
			} else if (id == R.id.indicator_shuffle_box) {
				// currentPlaylistMode gives SEQUENTIAL when neither a playlist nor a service
				// exists, so the first tap in that case turns shuffle on.
				if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The stored preference, not the playlist, picks the next mode, so the cycle
				// continues without a playlist. valueOf throws if the stored name is not a
				// constant.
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
	}

	/**
	 * Inflates the controls, wires the buttons, applies the theme and restores the saved
	 * track-info and refresh state. It then obtains the playlist: a load request when the manager
	 * is idle and the arrays can be expanded, or a direct build when they cannot. A busy manager
	 * only leads to flags being recomputed and the spinner shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Must inflate before the button references are cached
		// below, hence the call here, before the rest.
		ViewStub squareStub = 
			(ViewStub)findViewById(R.id.music_controls);
		if (squareStub != null) {
			squareStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own root id.
			squareStub.setInflatedId(View.NO_ID);
			View inflated = squareStub.inflate();

			if (inflated == null) {
				squareStub.setVisibility(View.GONE);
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

		View filter = findViewById(R.id.background_frosting);
		if (filter != null) {
			// A half-transparent dark grey (alpha 0x7F) over the background frosting.
			filter.setBackgroundColor(0x7F333333);
		}

		boolean refreshList = false;

		if (savedInstanceState != null) {
	        showingTrackInfo = 	savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = 		savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = 		savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = 		savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = 		savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = 	savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = 	savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = 		savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = 			savedInstanceState.getString("StatusText");
			// Restoring statusText also writes it back into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
		    }

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A new load or build starts only when the manager reports no load or expansion in
		// progress.
		if (!Radio56225_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = 
				Playlist.isExpandable(
					this, 
					R.array.Radio56225_track_types,
					R.array.Radio56225_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 while track info is pending, otherwise 86400000 ms, which is 24 hours.
				loadPlaylist(
					(showingTrackInfo || trackInfoItem != null) ? 
						(0) :
						86400000);
			} else {
				playlist = 
					new PlaylistBuilder(this).
						setName("Radio56225/radio_playlist_336264_283381_56225").
						addTracks(this, 
							R.array.Radio56225_track_files,
							R.array.Radio56225_track_titles,
							R.array.Radio56225_track_descriptions,
							R.array.Radio56225_track_types).
						setExpandMode(ExpandMode.AUTOMATIC).
						setPlaylistMode(currentPlaylistMode()).
						setRepeatMode(RepeatMode.OFF).
						setOwner(this.getClass().getName()).
						build();
				// Only the directly built playlist is shown right away; a loaded one is installed
				// later by the playlist receiver.
				refreshList = true;
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are recomputed from
			// the resource arrays.
			if (savedInstanceState == null) {
				playlistExpandable = 
					Playlist.isExpandable(
						this, 
						R.array.Radio56225_track_types,
						R.array.Radio56225_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio56225_PlaylistManager.isExpanding(this)) { 
				showRefreshProgress();
			}
		}
		if (refreshList) {
			refreshListAdapter(lv);
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	/**
	 * A row with an item gets a track-info entry. Ringtone, notification, alarm and share entries
	 * follow, each gated by its enable flag. Every entry uses the row position as item id and the
	 * action as group id, which onContextItemSelected decodes. Rows outside the playlist get no
	 * entries.
	 */
	@Override
	public void onCreateContextMenu(
			ContextMenu menu, View v, 
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The menu is registered only on the list view, so the info is adapter info carrying the
		// row position.
		AdapterView.AdapterContextMenuInfo info = 
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + trackOffset;

		if ((playlist != null) &&
		    (playlist.isValidIndex(index))) {

			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENU_INFO_ID,
						info.position,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(	CONTEXT_MENU_RINGTONE_ID,
							info.position,
							0,
							R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(	CONTEXT_MENU_NOTIFICATION_ID,
							info.position,
							0,
							R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(	CONTEXT_MENU_ALARM_ID,
							info.position,
							0,
							R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(	CONTEXT_MENU_SHARE_ID,
							info.position,
							0,
							R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id picks the action, and the item id is the row position, made a playlist index
	 * with trackOffset. An item id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;

		int itemID = item.getItemId();
		if (itemID != -1) {
			result = true;
			int index = itemID + trackOffset;
			AudioItem audioItem;
			switch (item.getGroupId()) {
			case CONTEXT_MENU_RINGTONE_ID:
				if (ringtoneEnabled) {
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_ID:
				if (notificationEnabled) {
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_ALARM_ID:
				if (alarmEnabled) {
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_MENU_SHARE_ID:
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String label = buildTrackLabel(audioItem);
							if (label.length() == 0) {
								label = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, label);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
					    startActivity(sendIntent);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_ID:
				playTrack(index);
				break;
			// Group 15 is handled the same as the play group.
			case 15:
				playTrack(index);
				break;
			// For the service's current track, playback stops and the cached progress resets to 0.
			// For any other row only the cached progress resets, which needs the cache service.
			// The list is redrawn only if one of these ran.
			case CONTEXT_MENU_STOP_AND_RESET_ID:
				if ((audioService != null) &&
				    (playlist != null)) {

					boolean updated;
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index)) {
				
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.stop();

						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(index), 0);
						updated = true;
					} else {
						updated = false;
					}

					if (updated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_PAUSE_ID:
				if ((audioService != null) &&
				    (playlist != null) &&
				    (playlist.matches(audioService.getPlaylist()) &&
					(playlist.isCurrentIndex(index)))) {
				
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP_ID:
				if ((audioService != null) &&
				    (playlist != null) &&
					(playlist.matches(audioService.getPlaylist()) &&
					(playlist.isCurrentIndex(index)))) {
				
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Both branches record the item and show the progress dialog; onPrepareDialog then
			// picks a loader by source type.
			case CONTEXT_MENU_INFO_ID:
				if (playlist != null) {
					AudioItem info = playlist.getItem(index);
					if (info != null) {
						if (info.getSource().isLiveStream()) {
							trackInfoItem=info;
							showDialog(PROGRESS_DIALOG);
						} else {
							trackInfoItem=info;
							showDialog(PROGRESS_DIALOG);
						}
					}
				}
			    break;
			// Items that cannot be cached, and live streams, are skipped. A bound cache service
			// starts the download directly; otherwise an intent carries the uri and AUTOPLAY true
			// to the cache service.
			case CONTEXT_MENU_DOWNLOAD_ID:
				if ((playlist != null) &&
					((audioItem = playlist.getItem(index)) != null) &&
					(audioItem.isCacheable()) &&
					(!audioItem.getSource().isLiveStream())) {
		
					if (cacheService != null) {
						cacheService.startDownload(audioItem.getUri(), false, true);
					} else {
						Intent intent = 
							new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", 
									null, this, AudioCacheService.class);
	
						intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
				
						startService(intent);
					}
				}
				break;
			// Same checks as the download case, with the last startDownload argument and AUTOPLAY
			// both false.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY_ID:
				if ((playlist != null) &&
					((audioItem = playlist.getItem(index)) != null) &&
					(audioItem.isCacheable()) &&
					(!audioItem.getSource().isLiveStream())) {
		
					if (cacheService != null) {
						cacheService.startDownload(audioItem.getUri(), false, false);
					} else {
						Intent intent = 
							new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", 
									null, this, AudioCacheService.class);
		
						intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
						intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
				
						startService(intent);
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing is sent.
			case CONTEXT_MENU_CANCEL_DOWNLOAD_ID:
				if (playlist != null) {
					if (cacheService != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;
			// Deletes through the bound cache service, or otherwise through a DELETE intent that
			// carries the uri.
			case CONTEXT_MENU_DELETE_DOWNLOADED_FILE_ID:
				if ((playlist != null) &&
					((audioItem = playlist.getItem(index)) != null)) {
			
					if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.getUri());
					} else {
						Intent intent = 
								new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
			
						intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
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
	 * Track info is an alert dialog around an inflated view kept in trackInfoView, which
	 * onPrepareDialog fills and onSaveInstanceState reads. The progress dialog is indeterminate,
	 * and its cancel listener gets the activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case CLEAR_DOWNLOADS_DIALOG:
			dialog = ClearDownloadsDialog.create(this);
			break;
		case TRACK_INFO_DIALOG:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogOkListener(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
			break;
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		} break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Share is removed unless the provider flag is set. Refresh is kept only when the playlist can
	 * be refreshed, and a spinner requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
		        ShareActionProvider provider = 
		        		(ShareActionProvider)item.getActionProvider();
		        provider.setShareHistoryFileName("share_history.xml");

		        provider.setShareIntent(buildShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
		 		showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running info task and drops the service, track item and frosting references,
	 * clearing the drawables from the view first.
	 */
	@Override
	protected void onDestroy() {
		SessionTracker.onDestroy(this);

		super.onDestroy();

		AudioService serviceTemp = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (frostingView != null) {
			frostingView.setImageDrawable(null);
			frostingView.setBackgroundDrawable(null);
			frostingView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// A tap plays the playlist entry at position plus trackOffset.
		int audioIndex = position + trackOffset;
		if (audioIndex >= 0) {
			playTrack(audioIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

    /**
     * Shuffle items set result false after acting, so ThemeHelper and the superclass still see
     * them. Repeat items do the same when there is no playlist. Refresh saves the scroll position
     * before asking for a new expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;

        switch (item.getItemId()) {
        case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
		    break;
        case R.id.share: {
			Intent sendIntent = buildShareIntent();
		    startActivity(sendIntent);
        } break;
        case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			result = false;
			break;
        case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService as = audioService;
			}
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
        default:
        	result = false;
    		break;
        }
        if (!result) {
        	result = ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
        return result;
    }

	/**
	 * Scroll position and playback state are saved on every pause, and configChanging is reset to
	 * false.
	 */
	@Override
	protected void onPause() {
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);

		super.onPause();
	
	    savePlaybackPosition();
	    configChanging = false;
	}

	/**
	 * For track info, each field's heading, divider and text show only when the value is
	 * non-empty, and an empty title shows the no-title string. For the progress dialog it starts
	 * the loader that matches the item and keeps it in infoTask, so onDestroy can cancel it. With
	 * no item, a no-track runnable is posted.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posting defers restoring the saved scroll offset until after the
							// current preparation step.
							scroller.post(new ScrollRestoreRunnable(this, scroller));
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
		} else if (id == PROGRESS_DIALOG) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getSource().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoCallback callback = new StreamInfoCallback(this, item);
					ItemLoadTask task = new ItemLoadTask(callback);
					infoTask = task;
					// Live streams get a stream-info loader fed with the item's uri.
					task.execute(new String[]{item.getUri()});
				} else {
					trackInfoItem = item;
					TrackInfoCallback56225 callback = new TrackInfoCallback56225(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(callback);
						infoTask = task;
						try {
							String fileName = item.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							// Example: folder radio and file a.mp3 give radio/a.mp3; a null or
							// empty folder leaves the file name alone.
							String path = ((folder != null) && !"".equals(folder)) ?
									folder + "/" + fileName :
									fileName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable56225(this, item));
							}
						}
					} else {
						// Items that are neither live streams nor assets are read by a metadata
						// loader given the uri.
						MetadataLoader task = new MetadataLoader(callback);
						infoTask = task;
						task.execute(new String[]{item.getUri()});
					}
				}
			} else if (handler != null) {
				handler.post(new NoTrackRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists the next step depends on the manager's status. After an expansion
	 * it expands again, and after a save it reloads with a 24-hour max age. Any other status
	 * starts nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			SessionTracker.restartSession();

			PlaylistStatus state = Radio56225_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);

		// The list state is held until onResume applies it to the list view.
		listState = bundle.getParcelable("listState");
	}

	@Override
    protected void onResume() {
		super.onResume();

		// Applied once and then cleared, so later resumes keep the live scroll position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		SessionTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause sets it back to false.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll, the track-info fields and the refresh flags under the keys that
	 * onCreate and onRestoreInstanceState read back. The info dialog's scroll offset is saved only
	 * while that dialog is showing.
	 */
	@Override
    public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && (trackInfoView != null)) {
	    	View scroller = trackInfoView.findViewById(R.id.scrollview);
	    	if (scroller != null) {
	    		trackInfoScrollY = scroller.getScrollY();
	    		bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
	    	}
	    }
		bundle.putString("TrackInfoTitle", trackInfoTitle);
	    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
	    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START intent unless a bind is pending or done. It then
	 * registers the three receivers once each, with a null field meaning not registered. Finally
	 * it refreshes the playback views from any service state already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

    	SessionTracker.onStart(this);
	    ThemeHelper.applyTheme(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);

		// The same intent carries player type 3, as the play button does.
		if ((!serviceBound) && (!bindRequested)) {
		    bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        audioReceiver = new Radio56225$AudioServiceReceiver(this);
		    if (audioReceiver != null) {
		    	registerReceiver(audioReceiver, filter);
		    }
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        ringtoneReceiver = new Radio56225$SetRingtoneReceiver(this);
		    if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
		    }
		}			

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56225.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

	        playlistReceiver = new Radio56225$PlaylistManagerReceiver(this);
		    if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
		}			

		// Until the bind completes audioService can be null, and then this refresh does nothing.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * load task, unbinds and unregisters. Nulling the receivers and cached views lets onStart
	 * create and look them up afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio56225_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (playlistLoadTask != null) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			// Clearing bindRequested lets the next onStart bind again.
			bindRequested = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
        seekBar = null;

		// Any spinner is removed and its pending flag cleared, so a stopped screen keeps no
		// spinner state.
		hideRefreshProgress();
    	SessionTracker.stopSession();

	}

	@Override
	protected void onUserLeaveHint () {
		AudioService as = audioService;
	}
}

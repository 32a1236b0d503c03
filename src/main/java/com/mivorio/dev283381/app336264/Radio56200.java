/*
 * Shows a radio playlist as a list screen with play, pause and stop controls, and drives playback
 * through a bound audio service while a separate playlist manager service loads, expands and saves
 * the playlist file. On start the screen binds the audio service and registers receivers for
 * playback, ringtone and playlist broadcasts. On stop it saves an expandable playlist, unbinds the
 * service and unregisters the receivers, so each start is paired with a stop. The playlist comes
 * either straight from resource arrays or, when expandable, from the manager, whose
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast replaces the playlist field, merges it with the
 * service's playlist and rebinds the list adapter. List clicks, context menu groups and options
 * menu items become intents sent to the audio, cache or ringtone services, and shuffle and repeat
 * choices go both to the live playlists and to shared preferences.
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
 * The activity is also the click listener for the transport and indicator views; onClick tells
 * them apart by view id.
 */
public class Radio56200
        extends SherlockListActivity
        implements View.OnClickListener
{
	// Theme and color
	int themeColor = -1;

	// State of the track info dialog
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched or shown. It is set before the progress dialog is shown,
	 * read by onPrepareDialog to pick a loader, and saved across recreation under
	 * GettingTrackInfo.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running loader for the info dialog; onDestroy cancels and clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Values for the info dialog. A null or empty one hides its heading, divider line and text in
	 * onPrepareDialog, and each is saved in onSaveInstanceState and read back in onCreate.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. It is saved only while the dialog shows, and is restored
	 * from the bundle with a default of 0.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Keys under which setRepeatMode and setPlaylistMode store the enum name in the shared
	 * AudioActivity preferences; the repeat button reads REPEAT_MODE_KEY back.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	// Playlist
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Playlist shown by the list. It may be null until built or loaded, and each manager LOADED or
	 * EXPANDED broadcast replaces it with a new object.
	 */
	Playlist playlist;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio56200CacheStateTask pendingTask;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. Such a
	 * playlist is loaded from, and saved to, a JSON file, and a refresh action is offered.
	 */
	private boolean playlistExpandable;
	/**
	 * Added to a list row position to get the playlist index in click and context menu handling.
	 */
	private int playlistOffset;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// Audio Service/Player/Player Service
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Null before binding and after onDestroy, so the methods here test it before use.
	 */
	AudioService audioService;
	/**
	 * When non-null, the cache service is called directly. When null, download and delete requests
	 * are sent as intents instead. resetCacheState clears it.
	 */
	AudioCacheService audioCacheService;
	/**
	 * One Toast is kept and reused by showToast, so a new message replaces the shown text instead
	 * of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * serviceBound and bindPending keep onStart from binding twice. bindPending is set whenever
	 * bindService is called, and onStop clears both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean bindPending = false;
	boolean autoPlay = false;
	/**
	 * Passed to bindService and unbindService; both connections are created once in the
	 * constructor.
	 */
	private ServiceConnection audioConnection;
	private ServiceConnection playerConnection;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
	 * and the receiver compares it with the no-track string.
	 */
	String statusText;

	// Context menu and action bar
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;
	/**
	 * Refresh item, set only when the options menu keeps the refresh action. While it is null,
	 * showRefreshProgress defers the spinner.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * progressWhenReady records a spinner requested before the menu existed. needRefreshAction
	 * decides whether the refresh item stays in the menu.
	 */
	private boolean progressWhenReady, needRefreshAction;
	/**
	 * While false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareAction = false;

	// Downloading/caching
	boolean cacheEnabled;

	// Widgets
	TextView currentTimeView;
	/**
	 * Looked up lazily by resetProgress and cleared in onStop.
	 */
	SeekBar seekBar;
	/**
	 * Cached title view. onStop and playTrack clear it, which makes the next updateNowPlaying
	 * write the title again.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageView coverView;

	/**
	 * Used to post the info or error task when the info loader cannot be started.
	 */
	private final Handler handler = new Handler();
	/**
	 * progressController makes the elapsed time blink while paused. progressUpdater is reposted
	 * every 1000 ms by updateNowPlaying while playing.
	 */
	PendingLoader loadTask;
	ProgressTicker progressController;
	Runnable progressUpdater;

	// List state
	private Parcelable listState;

	/**
	 * The service connections and the two runnables are built once per activity instance, each
	 * taking this activity as its argument.
	 */
	public Radio56200()
	{
		// Service connections
		audioConnection = new Radio56200AudioServiceConnection(this);
		playerConnection = new Radio56200CacheServiceConnection(this);

		// Other actions requiring initialization
		progressController = new ProgressTicker(new Radio56200BlinkTask(this));
		progressUpdater = new Radio56200ProgressTask(this);
	}

	/**
	 * Formats the listening_to string with the title, then the non-empty album, artist and
	 * composer in parentheses separated by commas, then the uri when the item asks for it to be
	 * shared. With title T, an empty album, artist A and composer C, the inner text is "T (A, C)".
	 * An item without a title uses its uri instead, and a null item gives an empty inner text; the
	 * format string is applied in every case.
	 */
	private String buildTrackTitle(AudioItem selectedItem)
	{
		String title;

		if (selectedItem != null)
		{
			title = selectedItem.getTitle();
			if(title != null && title.length() > 0)
			{
				// Append the non-empty details in parentheses
				boolean showAlbums = false, showPerformers = false, showComposers = false;
				String albums = selectedItem.getAlbum(), performers = selectedItem.getArtist(), composers = selectedItem.getComposer();
				if(albums != null && albums.length() > 0)
					showAlbums = true;
				if(performers != null && performers.length() > 0)
					showPerformers = true;
				if(composers != null && composers.length() > 0)
					showComposers = true;
				// The parentheses are added only when at least one of the three details is
				// non-empty, so a bare title gets none.
				if(showAlbums || showPerformers || showComposers)
				{
					title += " (";
					if(showAlbums)
					{
						title += albums;
						if(showPerformers)
							title += ", " + performers;
						if(showComposers)
							title += ", " + composers;
					}
					else if(showPerformers)
					{
						title += performers;
						if(showComposers)
							title += ", " + composers;
					}
					else if(showComposers)
						title += composers;
					title += ")";
				}
				// The uri is appended only to titled items, because untitled items already use the
				// uri as the title.
				if (selectedItem.shouldShareUri())
				{
					if (title.length() > 0)
						title += " ";
					title += selectedItem.getUri();
				}
			}
			else
			{
				String uriString = selectedItem.getUri();
				// A null or empty uri leaves the inner text empty.
				title = (uriString != null && uriString.length() > 0) ? selectedItem.getUri() : "";
			}
		}
		else
			title = "";

		return getString(R.string.listening_to, title);
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones, a phone radio. The first check that fails shows a toast. Only when all pass
	 * is the item, audio folder and type handed to SetRingtoneService, whose result broadcasts go
	 * to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int position, int type)
	{
		String storageState;
		TelephonyManager manager;
		boolean isPhone;

		storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState))
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
		else if (playlist != null)
		{
			AudioItem item = null;
			// An out-of-range index yields a null item and the could-not-get toast, instead of an
			// exception.
			if (playlist.isValidIndex(position))
				item = playlist.getItem(position);
			else
				item = null;
			if (item != null)
			{
				if (item.getSource().isLiveStream())
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
				else
				{
					manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// A missing telephony service counts as a phone, so only a device that reports
					// PHONE_TYPE_NONE is refused. Even then, only ringtones are refused;
					// notification and alarm sounds go ahead.
					isPhone = (manager == null) ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!isPhone && type == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds an empty skeleton playlist with the current shuffle mode and repeat off. It sends the
	 * skeleton and the track resource arrays to the manager's EXPAND action, asking it to save the
	 * result to the JSON file. The expanded playlist comes back through PLAYLIST_EXPANDED, and the
	 * refresh spinner shows until that broadcast or an ERROR_EXPANDING status hides it. If the
	 * builder returns null, the user is told and the list is rebound to the current playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.EXPAND", null, this, Radio56200_PlaylistManager.class);
		Playlist skel;
		if ((skel = new PlaylistBuilder(this).setName("Radio56200/radio_playlist_336264_283381_56200").
				setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build()) != null)
		{
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", skel);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56200_track_files);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56200_track_titles);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56200_track_descriptions);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56200_track_types);
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56200_playlist.json");
			intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing maxAge as its maximum age in
	 * milliseconds. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * makes the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.LOAD", null, this, Radio56200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56200_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * restores the scroll position that savePlaybackState stored in this activity's private
	 * preferences, with index 0 and offset 0 as defaults. A null list does nothing.
	 */
	private void updateListAdapter(ListView list)
	{
		if (list != null)
		{
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56200));
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences settings;
			if ((settings = getPreferences(Context.MODE_PRIVATE)) != null)
			{
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}

	/**
	 * Hands a loaded playlist to the audio service while keeping playback on the same track. If
	 * the service holds a playlist other than the activity's field, there are two cases. When it
	 * matches the new one, the new playlist's current index is set to the service's playing track,
	 * found from the old index, then by item identity, then by uri. When it does not match, the
	 * method returns and the service keeps its own playlist.
	 */
	private void applyPlaylist(Playlist playlist)
	{
		if (audioService != null && playlist != null)
		{
			Playlist existingPlaylist;
			existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				Playlist.prepareComparison();
				if (!existingPlaylist.isIdentical((Object)this.playlist))
				{
					if (existingPlaylist.matches(playlist))
					{
						// Synchronize old playlist with newly loaded playlist
						// Get original current index
						int trackIndex = existingPlaylist.getCurrentIndex();
						// The old index is trusted only when it is valid and still points at the
						// service's current item; otherwise the track is searched for in the new
						// playlist.
						if (trackIndex == -1 || !AudioItem.isSameItem(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
						{
							// Find playing track by identity or source uri
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								trackIndex = playlist.indexOf(currentItem);
								if (trackIndex == -1)
									trackIndex = playlist.indexOfUri(currentItem.getUri());
							}
							else
								trackIndex = -1;
						}
						// A track that is not found leaves -1, which isValidIndex rejects, so the
						// new playlist keeps its own current index.
						if (playlist.isValidIndex(trackIndex))
							playlist.setCurrentIndex(trackIndex);
					}
					else
						return;
				}
				// Reached when the service's playlist is this one or matches it; copying the
				// service state lets the list show the real playback state.
				playlist.setPlaybackState(audioService.getState());
			}
			// Also reached when the service had no playlist at all, in which case it simply takes
			// this one.
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
		}
	}

	/**
	 * Takes the mode from the activity's playlist, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
				playlistMode = playlist.getPlaylistMode();
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = PlaylistMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlists, so it takes effect
	 * whichever one is playing. It then stores the mode's name under PLAYLIST_MODE_KEY. A null or
	 * empty message shows no toast.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String toastMessage)
	{
		if (playlist != null)
			playlist.setPlaylistMode(playlistMode);
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setPlaylistMode(playlistMode);
		SharedPreferences settings;
		if ((settings = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor editor;
			if ((editor = settings.edit()) != null)
			{
				// commit writes synchronously, so the stored mode is in place when this method
				// returns.
				editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Null or empty messages are ignored. The single Toast is created on first use and then only
	 * has its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True only when the service is bound, the activity has a playlist, and the service's playlist
	 * matches it. Broadcast handling and the play and pause buttons depend on this, so events
	 * about a non-matching playlist leave this screen unchanged.
	 */
	final boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, then stores its name under
	 * REPEAT_MODE_KEY. The repeat button reads that key back to cycle OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		SharedPreferences settings;
		if ((settings = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor editor;
			if ((editor = settings.edit()) != null)
			{
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Removes the spinner action view and drops any deferred spinner request.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView((View)null);
		progressWhenReady = false;
	}

	/**
	 * Refreshes the title, elapsed time and buttons, but only while the service plays this
	 * screen's playlist. An active service sets the time from its position, shown as 0:00 when the
	 * position is -1. While playing, progressUpdater is scheduled on the time view to run 1000 ms
	 * later. An inactive service shows 0:00.
	 */
	final void updateNowPlaying()
	{
		if (audioService != null && isPlayingPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is written only when the cached view was cleared, as playTrack and
				// onStop do, so an existing title is not overwritten on every tick.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int newTime = audioService.getPosition();
				if (newTime != -1)
					setTimeText(DurationFormat.formatMillis(newTime));
				else
					setTimeText("0:00");
				if (audioService.isPlaying())
				{
					// Scheduling needs the time view, so nothing is reposted before setTimeText
					// has found it.
					if (currentTimeView != null)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data)
	{
		super.onActivityResult(requestCode, result, data);
	}

	@Override
	public void onBackPressed()
	{
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the audio service as intents built from the action names it
	 * provides, so they do nothing before it is bound. Previous and next go to the service only
	 * when it plays this playlist. Otherwise they just move this playlist's current index and
	 * redraw the list, so the highlighted row changes without any sound.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist first, so that the TRACK_INDEX below refers
					// to it; the index is the current one, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				else if (playlist != null)
				{
					playlist.moveToNext(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always
				// returns to SEQUENTIAL from it.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				else
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// The next repeat mode follows the stored preference rather than the playlist,
				// with OFF as the default when nothing is stored; for example, a stored ONE_TRACK
				// moves to ALL_TRACKS. valueOf throws if the stored text is not a RepeatMode name.
				switch (RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE).getString(REPEAT_MODE_KEY, RepeatMode.OFF.name())))
				{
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
	 * The menu item id carries the list row position and the group id carries the action, as set
	 * in onCreateContextMenu; the playlist index is the position plus playlistOffset. Groups 1 to
	 * 3 set sounds, 4 shares, 6 shows track info, 11 and 12 download, 13 cancels a download, 14
	 * and 15 play, 16 and 17 pause or stop, 18 resets cached progress, and 19 deletes the cached
	 * file. Any other group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result;
		final int position = item.getItemId();
		if (position != ListView.INVALID_POSITION)
		{
			int index = playlistOffset + position;
			switch (item.getGroupId())
			{
				case 1:
					// Each sound group acts only while its flag is set, matching whether the entry
					// was offered.
					if (ringtoneEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					if (notificationEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					if (alarmEnabled)
						setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem item2 = playlist.getItem(index);
							if (item2 != null)
							{
								String trackInfo = buildTrackTitle(item2);
								// A built title is used when non-empty; otherwise the text falls
								// back to listening_to with the app title.
								String shareText = (trackInfo.length() != 0) ? trackInfo :
										getString(R.string.listening_to, ThemeHelper.getAppTitle(this,
												themeColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						if (intent != null)
							startActivity(intent);
					}
					break;

				case 6:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
						{
							item2.getSource().isLiveStream();
							// Remembered so onPrepareDialog knows which item to load when the
							// progress dialog appears.
							trackInfoItem = item2;
							// showDialog creates the dialog once but calls onPrepareDialog on
							// every show, and that is where the loader starts.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				case 11:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						// Only cacheable, non-live items are downloaded. Groups 11 and 12 differ
						// only in the boolean passed to startDownload and in the AUTOPLAY extra,
						// true here and false there.
						if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(item2.getUri(), false, true);
							else
							{
								// Without a bound cache service, the DOWNLOAD intent starts it
								// with the uri and the autoplay choice.
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;

				case 12:
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream())
						{
							if (audioCacheService != null)
								audioCacheService.startDownload(item2.getUri(), false, false);
							else
							{
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
								intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;

				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							audioCacheService.cancelDownload(item2.getUri());
					}
					break;

				case 14:
				case 15:
					playTrack(index);
					break;

				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing. Autoplay is turned off before the action is sent.
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;

				case 17:
					if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;

				// When the row is the track being played, playback stops before its cached
				// progress is set to 0. For other rows only the progress is reset, which needs the
				// cache service. The list redraws only when one of these happened.
				case 18:
					boolean changed;
					if (audioService != null && playlist != null)
					{
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.refreshPlaylist();
							audioService.setAutoPlay(false);
							audioService.stop();
							if (audioCacheService != null)
								audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}
						else
							changed = false;
						if (changed)
						{
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case 19:
					if (playlist != null)
					{
						AudioItem audioItem;
						if ((audioItem = playlist.getItem(index)) != null)
						{
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(audioItem.getUri());
							else
							{
								// Without a bound cache service, the delete is sent as an intent
								// carrying the uri.
								Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this,
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else
			result = super.onContextItemSelected(item);

		return result;
	}

	/**
	 * Inflates the list layout with the radio controls, wires the buttons, applies the theme, and
	 * restores the info dialog and title state from the bundle. It then picks the playlist source.
	 * If the manager is idle, an expandable playlist is loaded from file, and a fixed one is built
	 * at once from the resource arrays. If the manager is busy, only the flags and spinner are
	 * set, and a broadcast will supply the playlist.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(R.layout.audio_list);
		ViewStub controls;
		if ((controls = (ViewStub)findViewById(R.id.music_controls)) != null)
		{
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id from its own layout instead of taking the
			// stub's id.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
				controls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		// -1 marks the color as not yet resolved, so the theme is looked up only once per
		// instance.
		if (themeColor == -1)
			themeColor = ThemeHelper.getThemeColor(this);
		ActionBar actionBar;
		if((actionBar = getSupportActionBar()) != null)
		{
			ThemeHelper.setHomeEnabled(actionBar, false);
			ThemeHelper.applyTheme(actionBar, themeColor);
		}

		// Grab handle to ListView
		ListView list = getListView();
		// Only the list is registered, so context menu info in onCreateContextMenu always comes
		// from it.
		registerForContextMenu(list);

		// Apply background frosting
		View backgroundFrosting = (View)findViewById(R.id.background_frosting);
		if(backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7f333333);

		boolean needPlaylistUpdate = false;
		if (inState != null)
		{
			showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)inState.getParcelable("GettingTrackInfo");
			// A saved pending info item makes the load below use a maximum age of 0 instead of
			// 86400000.
			if(trackInfoItem != null)
				needPlaylistUpdate = true;
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
			statusText = inState.getString("StatusText");
			// setTrackTitle also stores the restored text back in statusText.
			if(statusText != null)
				setTrackTitle(statusText);
			progressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		if (!Radio56200_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56200_track_types,
					R.array.Radio56200_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; that maximum age is used unless info dialog state is
				// being restored, which uses 0.
				loadPlaylist((!showingTrackInfo && !needPlaylistUpdate) ?
						86400000L : 0L);
			}
			else
			{
				// Non-expandable playlists are built at once from the four resource arrays, and
				// the adapter is bound without waiting for any broadcast.
				playlist = new PlaylistBuilder(this).
						setName("Radio56200/radio_playlist_336264_283381_56200").
						addTracks(this, R.array.Radio56200_track_files, R.array.Radio56200_track_titles,
								R.array.Radio56200_track_descriptions,
								R.array.Radio56200_track_types).
						setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).
						setOwner(getClass().getName()).build();
				updateListAdapter(list);
			}
		}
		else
		{
			// Without a saved bundle, the expandable and refresh flags are derived again; with
			// one, the restored values stay.
			if(inState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio56200_track_types, R.array.Radio56200_track_files);
			// An expansion already in progress gets its spinner back, or a deferred one if the
			// menu is not built yet.
			if(Radio56200_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// Set the hardware volume controls to stream music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start session tracking
		SessionTracker.onCreate(this);
		AppInitializer.initialize(this);
	}

	/**
	 * Each entry carries the row position as item id and the action as group id, which
	 * onContextItemSelected decodes. Entries appear only for a valid playlist index. The track
	 * info entry needs a non-null item, and the sound and share entries follow their flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Same offset arithmetic as onListItemClick, so the menu title matches the track the
		// action will use.
		int index = info.position + playlistOffset;
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if(item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The info dialog inflates trackInfoView, which onPrepareDialog and onSaveInstanceState later
	 * search. The progress dialog is indeterminate and cancellable through a listener that holds
	 * this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id)
		{
			case DIALOG_ERROR:
				result = DialogFactory.create(this);
				break;

			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog trackInfo = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new Radio56200ResetOnClick(this)).
						setOnCancelListener(new Radio56200ResetOnCancel(this)).create();
				result = trackInfo;
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog gettingTrackInfo = new ProgressDialog(this);
				gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfo.setIndeterminate(true);
				gettingTrackInfo.setOnCancelListener(new Radio56200CancelLoadOnCancel(this));
				result = gettingTrackInfo;
				break;
			}

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Inflates the radio menu, then the default menu into the same Menu. The share item stays only
	 * while showShareAction is set, and its provider is given buildShareIntent's intent. The
	 * refresh item stays only while needRefreshAction is set, and a spinner requested before the
	 * menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu options)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, options);
		if(showShareAction)
		{
			MenuItem shareItem = options.findItem(R.id.share);
			if(shareItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		}
		else
			options.removeItem(R.id.share);
		inflater.inflate(R.menu.default_options_menu, options);
		if(needRefreshAction)
		{
			refreshMenuItem = options.findItem(R.id.refresh);
			if(progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			options.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(options);
	}

	/**
	 * Cancels the info loader and drops references to the item, the service and the cover image,
	 * clearing the image's drawables first.
	 */
	@Override
	protected void onDestroy()
	{
		// Stop session tracking
		SessionTracker.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (coverView != null)
		{
			coverView.setImageDrawable(null);
			coverView.setBackgroundDrawable(null);
			coverView = null;
		}
	}

	/**
	 * Row position plus playlistOffset gives the track; negative results are ignored.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		final int trackIndex = playlistOffset + position;
		if (trackIndex >= 0) playTrack(trackIndex);
		super.onListItemClick(list, view, position, id);
	}

	/**
	 * Items that leave result false fall through to ThemeHelper and then to the superclass. These
	 * are the shuffle items, which set the mode first, and repeat items when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				result = true;
				break;

			case R.id.goto_current_track:
				if (playlist != null)
				{
					AudioService service = audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.refresh:
				// The scroll position and current track are saved before expanding, so
				// updateListAdapter can restore the position when the expanded playlist arrives.
				savePlaybackState();
				expandPlaylist();
				result = true;
				break;

			case R.id.share:
				startActivity(buildShareIntent());
				result = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				else
					result = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				else
					result = false;
				break;

			default:
				result = false;
				break;
		}

		if(!result)
		{
			if(ThemeHelper.handleMenuItem(this, item)) result = true;
			else
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The list position and playback state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		SessionTracker.pauseSession();
		SessionTracker.onPause(this);
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * For the info dialog, each field is filled from its trackInfo string, and the heading,
	 * divider and text of any null or empty field are hidden; a missing title shows the no-title
	 * text instead. For the progress dialog, a loader is chosen by the item. Live streams use
	 * ItemLoadTask on the uri, assets use AssetLoadTask on an opened file descriptor, and others
	 * use MetadataLoader on the uri. Each gets a callback holding this activity and the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps its
			// earlier contents.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView userView;
				if ((userView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
				{
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
						userView.setText(getString(R.string.track_has_no_title));
					else
						userView.setText(trackInfoTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistView != null)
						artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumView != null)
						albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearView != null)
						yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastView != null)
						shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll task is posted, so it runs from the message queue after this
						// method has returned and the new text is in place.
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Radio56200ScrollTask(this, scrollView));
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if(item.getSource().isLiveStream())
				{
					trackInfoItem = item;
					Radio56200ShoutcastCallback callback = new Radio56200ShoutcastCallback(this, item);
					ItemLoadTask session = new ItemLoadTask(callback);
					trackInfoTask = session;
					session.execute(item.getUri());
				}
				else
				{
					trackInfoItem = item;
					Radio56200InfoCallback callback = new Radio56200InfoCallback(this, item);
					if (item.isAsset())
					{
						AssetLoadTask session = new AssetLoadTask(callback);
						trackInfoTask = session;
						try
						{
							String resourceFile = item.getUri();
							String audioFolder;
							// Asset paths are prefixed with the playlist folder when that is
							// non-empty; for example, folder a and uri b.mp3 give a/b.mp3.
							if (playlist != null && (audioFolder = playlist.getFolder()) != null && !"".equals(audioFolder))
								resourceFile = audioFolder + "/" + resourceFile;
							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch then clears the task and item and posts the
							// info task for the item.
							session.execute(getAssets().openFd(resourceFile));
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Radio56200ShowInfoTask(this, item));
						}
					}
					else
					{
						MetadataLoader session = new MetadataLoader(callback);
						trackInfoTask = session;
						session.execute(item.getUri());
					}
				}
			}
			else if (handler != null)
				handler.post(new Radio56200ShowErrorTask(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * After a stop, an expandable playlist is refreshed according to the manager's status.
	 * EXPANDED expands again, and SAVED reloads the file with a 24 hour maximum age; any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			SessionTracker.restartSession();
			switch (Radio56200_PlaylistManager.getStatus(this))
			{
				case EXPANDED:
					expandPlaylist();
					break;

				case SAVED:
					loadPlaylist(86400000L);
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
		// Kept until onResume, when the list can apply it.
		listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Applied once and then cleared, so later resumes without a new bundle leave the scroll
		// position alone.
		if (listState != null)
		{
			// Restore scroll position
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		SessionTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state and every track info field, so onCreate can rebuild the dialog, title
	 * and refresh action. The scroll offset is read from the dialog view only while it shows;
	 * otherwise no TrackInfoScrollY key is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save list state
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState",listState);

		// The pending item is written only when present, so onCreate reads null and does not force
		// a reload when it is absent.
		if(trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView;
			if((scrollView = trackInfoView.findViewById(R.id.scrollview)) != null)
			{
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
	 * With an active service, the text is listening_to plus its now-playing text, skipped when
	 * empty or equal to the no-track string, followed by the current item's uri when that should
	 * be shared. Otherwise the text is built from the playlist's current item. An empty result
	 * falls back to listening_to with the app title. For example, service text "Song" and a
	 * shareable uri u give listening_to("Song"), a space, then u.
	 */
	private Intent buildShareIntent()
	{
		String trackInfo = "";
		if (audioService != null && audioService.isActive())
		{
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				trackInfo = getString(R.string.listening_to, title);
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.shouldShareUri())
			{
				if (trackInfo.length() > 0)
					trackInfo += " ";
				trackInfo += currentItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			trackInfo = buildTrackTitle(playlist.getCurrentItem());
		if (trackInfo.length() == 0)
			trackInfo = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
		return intent;
	}

	/**
	 * Reads the player type preference, binds the audio service if no bind is done or pending, and
	 * registers each receiver only if it is not already registered; onStop undoes each.
	 * updateNowPlaying then redraws from the service if one is already bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		SessionTracker.onStart(this);
		ThemeHelper.applyTheme(getSupportActionBar(), themeColor);

		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending stops a second bind while the first is still connecting; playTrack sets it
		// too when it binds.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The playlist is not saved while the manager is already saving, so two saves of the same
		// file are not queued.
		if(playlistExpandable && !Radio56200_PlaylistManager.isSaving(this))
			savePlaylist();
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		// Unbinding is tied to serviceBound, so a bind still pending when the screen stops is left
		// alone here.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null)
		{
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
		// Dropping the cached views makes setTrackTitle, updateNowPlaying and resetProgress look
		// them up again after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		SessionTracker.stopSession();
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	/**
	 * Sends the current playlist to the manager's SAVE action, under the same JSON filename used
	 * for loading and expanding.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.action.SAVE", null, this, Radio56200_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56200_playlist.json");
		intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}

	/**
	 * Records the first visible row and its top offset in the activity's private preferences, plus
	 * the playback state name and current index when there is a playlist. updateListAdapter reads
	 * listIndex and listTop back.
	 */
	void savePlaybackState()
	{
		// Get index of first visible row
		int listIndex = getListView().getFirstVisiblePosition();
		View listItem = getListView().getChildAt(0);
		// Get top y-coordinate of first visible row
		int listTop = listItem == null ? 0 : listItem.getTop();

		SharedPreferences settings;
		if ((settings = getPreferences(MODE_PRIVATE)) != null)
		{
			SharedPreferences.Editor editor;
			if ((editor = settings.edit()) != null)
			{
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current index. Then, only if the adapter yields an item and the service is bound,
	 * it hands the service this playlist, turns autoplay off, and sends the play action with the
	 * index. Clearing the title view makes the following updateNowPlaying write the new title.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// The same play intent is used to bind when no connection is up; otherwise the display
			// is refreshed at once.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * Shows the spinner on the refresh item if the menu is built; otherwise it sets
	 * progressWhenReady so that onCreateOptionsMenu shows it later.
	 */
	final void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	/**
	 * Handles playback broadcasts, but only while the service plays this screen's playlist.
	 * STATE_CHANGED drives the title, buttons, clock and a list redraw. POSITION_CHANGED sets the
	 * seek bar, if found, and the time text. NOW_PLAYING_TEXT_CHANGED updates the title. ERROR
	 * shows its message as the title.
	 */
	public static class AudioServiceReceiver
			extends BroadcastReceiver
	{
		final Radio56200 radio;

		public AudioServiceReceiver(Radio56200 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (radio.isPlayingPlaylist())
			{
				if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
					intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
					// valueOf throws for a missing or unknown state string.
					PlaybackState state = PlaybackState.valueOf(stateString);
					switch (state)
					{
						case Preparing:
							if (radio.audioService != null)
								radio.setTrackTitle(radio.audioService.getNowPlayingText());
							radio.updatePlayPauseButtons(true);
							radio.showCurrentTime();
							if (radio.seekBar != null)
								radio.seekBar.setProgress(0);
							radio.setTimeText("0:00");
							break;

						case Stopped:
							radio.resetProgress();
							radio.updatePlayPauseButtons(false);
							radio.showCurrentTime();
							// On stop the title is blanked unless it is null or already shows the
							// no-track text.
							if(radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
								radio.setTrackTitle("");
							break;

						case Playing:
							radio.updateNowPlaying();
							radio.updatePlayPauseButtons(true);
							radio.showCurrentTime();
							break;

						case Paused:
							radio.updatePlayPauseButtons(false);
							// Paused is the one state that starts the blinking; the others stop it
							// through showCurrentTime.
							radio.blinkCurrentTime();
							break;
					}

					// The list redraws after every state change so row indicators follow playback.
					BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action))
				{
					if (radio.seekBar != null)
					{
						int progress = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
						radio.seekBar.setProgress(progress);
						radio.setTimeText(DurationFormat.formatMillis(progress));
					}
					else
					{
						int seekPosition = intent
								.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
						radio.setTimeText(DurationFormat.formatMillis(seekPosition));
					}
				}
				else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. While the service is stopped, any
					// other text is blanked instead, unless the title is null or shows no-track.
					if (text == null || text.length() == 0)
						text = radio.getString(R.string.no_track);
					else if (radio.audioService != null && radio.audioService.getState() == PlaybackState.Stopped
							&& radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
						text = "";
					radio.setTrackTitle(text);
				}
				else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
					if (text != null)
						radio.setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED replace the playlist, force repeat
	 * off, keep the current shuffle mode, merge with the service through applyPlaylist and rebind
	 * the list; LOADED also saves it back. NOT_LOADED falls back to expanding. EXPANDED and an
	 * ERROR_EXPANDING status hide the spinner.
	 */
	public static class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		final Radio56200 radio;

		public PlaylistManagerReceiver(Radio56200 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or its playlist matches the old one, and then the service is handed the
				// new playlist below.
				boolean receiverBoundToPlayer = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the replacement, so the new playlist inherits the shuffle mode shown
				// until now.
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist loadedPlaylist;
				if ((loadedPlaylist = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST")) != null)
				{
					radio.playlist = loadedPlaylist;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);
					radio.applyPlaylist(radio.playlist);
					radio.updateListAdapter(radio.getListView());
					radio.savePlaylist();
					if(receiverBoundToPlayer)
					{
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}
					radio.updateNowPlaying();
					// A paused service gets its clock blinking again, since updateNowPlaying only
					// sets the time.
					if(radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlaybackState.Paused)
						radio.blinkCurrentTime();
				}
			}
			else if ("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				radio.expandPlaylist();
			}
			else if ("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean receiverBoundToPlayer = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				PlaylistMode playlistMode = radio.getPlaylistMode();
				Playlist skel;
				if ((skel = (Playlist)intent.getParcelableExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST")) != null)
				{
					radio.playlist = skel;
					radio.playlist.setRepeatMode(repeatMode);
					radio.playlist.setPlaylistMode(playlistMode);
					radio.applyPlaylist(radio.playlist);
					radio.updateListAdapter(radio.getListView());
					if (receiverBoundToPlayer)
					{
						radio.audioService.setPlaylist(radio.playlist);
						radio.audioService.refreshPlaylist();
					}
				}
				// The spinner is hidden even when the broadcast carries no playlist.
				radio.hideRefreshProgress();
			}
			else if ("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev283381.app336264.Radio56200.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING has an
					// effect here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							radio.hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	public static class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		Radio56200 radio;

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public static class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		final Radio56200 radio;

		public SetRingtoneReceiver(Radio56200 radio)
		{
			this.radio = radio;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev283381.app336264.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Always records the text in statusText, even when no title view exists yet, so that it is
	 * saved; the view is found once and then cached.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		View takeover;
		if ((takeover = (trackTitleView != null) ? trackTitleView :
				findViewById(R.id.track_title)) != null)
		{
			if (trackTitleView == null)
				trackTitleView = (TextView)takeover;
			trackTitleView.setText(trackTitle);
		}
	}

	void setTimeText(String timeText)
	{
		// The time view is looked up only until found; until then, time updates are dropped.
		currentTimeView = (currentTimeView != null) ? currentTimeView :
				(TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	// Stops the time blinking and shows the current time
	void showCurrentTime()
	{
		// Does nothing until setTimeText has found the time view.
		if (progressController != null && currentTimeView != null)
		{
			progressController.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	void blinkCurrentTime()
	{
		if (progressController != null)
			progressController.startBlinking();
	}

	/**
	 * Zeroes the seek bar, looking it up if needed, and shows 0:00.
	 */
	void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * True only with a bound cache service, a non-empty uri, and an existing file at the path the
	 * service gives for that uri.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
	boolean isTrackInUse(String key) {
		// With no bound service or no current item the result is false; otherwise equals needs an
		// exact match with the item's uri.
		AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
		return item != null && item.getUri().equals(key);
	}

	/** The cache service was lost: the screen drops its reference to it. */
	void resetCacheState() {
		audioCacheService = null;
	}

	/**
	 * Shows pause and hides play only when playing is true and the service plays this playlist,
	 * and does the reverse otherwise; the buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		playing = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String describeSoundType(int type)
	{
		String result;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

}

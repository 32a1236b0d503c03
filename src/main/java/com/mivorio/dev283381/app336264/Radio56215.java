/*
 * The list screen for one radio playlist and the playback controls for the shared AudioService.
 * The playlist is either built at once from resource arrays or requested from
 * Radio56215_PlaylistManager, which loads it from a JSON file or expands it, and answers through
 * Radio56215$PlaylistManagerReceiver. onStart binds the audio service and registers three
 * receivers, and onStop undoes both. Control taps and context menu items become intents started on
 * the service, using the action strings the service reports. Service broadcasts repaint the
 * controls only while isPlayingPlaylist holds. applyPlaylistToService keeps the activity and
 * service playlists in step, and shuffle, repeat and scroll position persist in shared
 * preferences.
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
 * The audio list screen. Displays the playlist and provides playback controls.
 */
public class Radio56215 extends SherlockListActivity implements View.OnClickListener {
    // Id for track info dialog
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Records that a refresh spinner is wanted while the refresh menu item does not exist yet.
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady so it
     * survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps the refresh item. It is only set for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set in onCreateOptionsMenu only when needRefreshAction holds, otherwise null.
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio56215CacheSyncTask refreshTask;

    // Track information task
    TrackInfoTask trackInfoTask;

	// Set while a configuration change is occurring
	private boolean configChanging;
	
    private ImageView albumArtView;
	
    // The current playlist
    Playlist playlist;

    PendingLoader playlistLoader;
	
    // State and info variables for dialogs
    boolean showingTrackInfo;
    /**
     * The track info fields are filled while info is loaded and read by onPrepareDialog.
     * onSaveInstanceState and onCreate carry them across recreation, so the dialog content
     * survives a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState only while
     * the dialog is showing.
     */
    int trackInfoScrollY;
    /**
     * Inflated again each time onCreateDialog builds TRACK_INFO_DIALOG. onPrepareDialog fills it.
     */
    private View trackInfoView;
    
    /**
     * The item whose info is being fetched. It is set by context menu group 6 and cleared when
     * asset loading fails or the activity is destroyed. When non-null during onCreate, it forces a
     * playlist reload with maximum age 0.
     */
    AudioItem trackInfoItem;

    // Play button and view
    private ImageButton pauseButton;
    /**
     * The buttons are looked up lazily, and trackTitleView is set back to null in playTrack and
     * onStop, so the next setTrackTitle looks it up again.
     */
    private ImageButton playButton;
    private TextView trackTitleView;
    private ImageButton stopButton;

    // Saved list position
    private Parcelable listState;
    
    // True if the playlist can be expanded
    private boolean playlistExpandable;

    // Seekbar and views in the control section
    int actionBarColor = -1;
    /**
     * Last text passed to setTrackTitle, set even while the view is missing. The receivers compare
     * it with the no_track string to decide whether to clear the title, and it is saved as
     * StatusText.
     */
    String statusText;
    /**
     * Looked up lazily by setTimeText. showTimeTicker does nothing while it is still null.
     */
    TextView timeCurrentView;
    /**
     * Looked up by resetPlaybackView and dropped in onStop so a recreated layout is found again.
     */
    SeekBar seekBar;
    /**
     * Added to adapter positions to get playlist indexes. For example, with an offset of 2,
     * tapping row 0 acts on playlist index 2.
     */
    int listOffset;

    // Current playback type preference
    private PlayerType playbackType = PlayerType.STREAM;

    // Toast used to display playback messages
    private Toast statusToast = null;

    // Binder for the service
    AudioService audioService;
    
    // True if the service is bound
    boolean serviceBound = false;

	// True if the service bind process has started
	private boolean serviceBindRequested = false;
    
	// Set to true to enable the set ringtone option
	private boolean ringtoneEnabled = false;

	// Set to true to enable the set notification sound option
	private boolean notificationEnabled = false;

	// Set to true to enable the set alarm sound option
	private boolean alarmEnabled = false;

	// Set to true to enable the share option
	private boolean shareEnabled = true;

	// Set to true to show the share action provider in the menu
	private boolean shareAvailable = false;

	boolean autoStartPending = false;
    
    // Audio service broadcast receivers
    private Radio56215$AudioServiceReceiver audioServiceReceiver;
    /**
     * Like the other receivers, created and registered in onStart only when null, then
     * unregistered and nulled in onStop, so it is never registered twice.
     */
    private Radio56215$SetRingtoneReceiver ringtoneReceiver;
    private Radio56215$PlaylistManagerReceiver playlistManagerReceiver;
    
    // Handler for posting runnables
    private final Handler mainHandler = new Handler();
    
    // Service connection objects
    private ServiceConnection playerConnection = new PlayerConnection(this);
    private ServiceConnection cacheConnection = new Radio56215CacheConnection(this);
    
    // Audio cache service
    AudioCacheService audioCacheService;    
    boolean cacheBound;
    
	// Ticks music playback time
    ProgressTicker timeTicker = new ProgressTicker(new TickerCallback(this));
	
	// Updates the music playback time
	Runnable positionUpdater = new Radio56215ProgressRunnable(this);
    
	// Builds the share text for a track from its title, album, artist and year
	private String describeItem(AudioItem item) {
		// Builds the share text for one track. For example, title "Song", album "A", artist "B"
		// and an empty year give "Song (A, B)", followed by a space and the URI when
		// shouldShareUri is true, and the result is then formatted through listening_to.
		String name;
		
		if (item != null) {
			name = item.getTitle();
			// Without a title, the URI or an empty string is used on its own. Album, artist and
			// year are then ignored, and the URI is used regardless of shouldShareUri.
			if (name == null || name.length() <= 0) {
				name = item.getUri();
				if (name != null && name.length() > 0) {
					name = item.getUri();
				} else {
					name = "";
				}
			} else {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				// Only non-empty parts are joined, comma-separated, in album, artist, year order.
				// A year alone gives "Song (1999)", and nothing at all adds no brackets.
				if (haveAlbum || haveArtist || haveYear) {
					// Display track title and album/artist/year
					name += " (";
					if (haveAlbum) {
						name += album;
						if (haveArtist) {
							name += ", " + artist;
						}
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveArtist) {
						name += artist;
						if (haveYear) {
							name += ", " + year;
						}
					} else if (haveYear) {
						name += year;
					}
					name += ")";
				}
				if (item.shouldShareUri()) {
					// A space separates the URI only when some text comes before it.
					if (name.length() > 0) {
						// Add separator
						name += " ";
					}
					// Add the track URI
					name += item.getUri();
				}
			}
		} else {
			// No track
			name = "";
		}
		return getString(R.string.listening_to, name);
	}

	// Sets a track as ringtone, notification or alarm sound through SetRingtoneService
	private void setAsRingtone(int position, int type) {
		// The whole request needs mounted external storage. Otherwise a toast naming the sound
		// type is shown and the service is not started.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = null;
				// An out-of-range position yields a null item and an error toast instead of an
				// exception.
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become a ringtone, notification or alarm sound.
					if (item.getSource().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A device with no TelephonyManager counts as a phone. Only TYPE_RINGTONE
						// is refused on devices reporting PHONE_TYPE_NONE, while notification and
						// alarm sounds still go ahead.
						boolean isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						boolean okToContinue = true;
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							okToContinue = false;
						}
						if (okToContinue) {
							// The service receives the item, the playlist folder and the type. Its
							// outcome comes back as RINGTONE_SET or ERROR broadcasts to
							// Radio56215$SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else {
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    // Loads the playlist.
    private void loadPlaylist(long maxCacheMilliSecs) {
		// Asks the playlist manager to read Radio56215_playlist.json. onCreate and onRestart pass
		// 86,400,000 ms (24*60*60*1000), and onCreate passes 0 to force a reload. The answer
		// arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.LOAD", null, this, Radio56215_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56215_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheMilliSecs);
		startService(serviceIntent);
    }

    // Sets up the list adapter and restores the saved list position
    void setupList(ListView list) {
		// A null list does nothing. The adapter is created once, and later calls swap the playlist
		// into the same adapter instead of replacing it.
		if (list != null) {
    	    // Copy playlist to activity
			if (getListAdapter() == null) {
	        	setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56215));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// Restores the row and pixel offset written by savePosition. With nothing saved, both
			// default to 0, which shows the top of the list.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int selectedIndex = prefs.getInt("listIndex", 0);
				int selectedOffset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(selectedIndex, selectedOffset);
			}
		}
    }
    
	// Sets the playlist mode and saves it in shared preferences
	private void setPlaylistMode(PlaylistMode newPlaylistMode, String statusText) {
		// The activity's and the service's playlists are updated separately because they can be
		// different objects. The mode is stored under PLAYLIST_MODE, and commit writes it
		// synchronously.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setPlaylistMode(newPlaylistMode);
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(newPlaylistMode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", newPlaylistMode.name());
				edit.commit();
			}
		}
		
		// The statusText parameter shadows the field and is only shown as a toast. The options
		// menu passes null to change the mode silently.
		if (statusText != null && statusText.length() > 0) {
			showStatus(statusText);
		}
	}

	// Sets the repeat mode and saves it in shared preferences
	private void setRepeatMode(RepeatMode newRepeatMode, String statusText) {
		// Update the service
		if (audioService != null) {
			// The service is told through its own setter rather than through its playlist.
			// REPEAT_MODE in preferences is the value onClick reads to cycle the repeat button.
			audioService.setRepeatMode(newRepeatMode);
		}
		
		// Update the activity's playlist
		if (playlist != null) {
			playlist.setRepeatMode(newRepeatMode);
		}

		// Save preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", newRepeatMode.name());
				edit.commit();
			}
		}
		
		if (statusText != null && statusText.length() > 0) {
			showStatus(statusText);
		}
	}

	// Displays a message in the status toast
	private void showStatus(String text) {
		// A single toast is reused, so repeated taps replace the text instead of queueing several
		// toasts.
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

    // Updates the play and pause buttons
    void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when playing and the service holds this playlist. When both buttons
		// are found, exactly one of them is visible.
		boolean showPause = (isPlaying && isPlayingPlaylist());
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    // Returns true if the audio cache holds a file for the URI
    boolean isCached(String uri) {
    	// Returns false when the cache service is not bound or the URI is empty. Otherwise it
    	// checks whether a file exists at the cache service's path for that URI.
    	return audioCacheService != null && uri != null && uri.length() > 0
    			&& new File(audioCacheService.getPath(uri)).exists();
    }

    /** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
    boolean isTrackInUse(String key) {
        // Compares the URI of the service's current item with the key. With no service or no
        // current item, the result is false.
        AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
        return item != null && item.getUri().equals(key);
    }

    /** The cache service was lost: the screen drops its reference to it. */
    void resetCacheState() {
        audioCacheService = null;
    }

    // Plays the item at a particular index
    private void playTrack(int index) {
		// The index is set on the activity playlist before it is handed to the service, so the
		// service starts from the chosen track.
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

    	// Reads the item through the list adapter, so the adapter must already be set. With no
    	// item or no service, only the playlist index changes.
    	AudioItem item = (AudioItem)getListAdapter().getItem(index);
    	if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.refreshPlaylist();
        	audioService.setAutoPlay(false);
        	
			// Starting the service, not just binding it, lets playback outlive the unbind in
			// onStop. TRACK_INDEX names the track to play.
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
			// Start service if necessary
			startService(serviceIntent);

        	// Clearing the cached view makes refreshPlaybackUi take the title from the service
        	// again, because it only sets the title while this view is null.
        	trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent. Otherwise the
            // controls are refreshed right away.
            if (!serviceBound) {
            	// Bind the service if necessary
            	serviceBindRequested = true;
            	bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlaybackUi();
            }
        }
    }

	void applyPlaylistToService(Playlist newPlaylist) {
    	// Gives newPlaylist to the service, carrying over the service's current track when both
    	// describe the same list. Nothing happens without a service or a new playlist, and a
    	// service with no playlist simply receives the new one.
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
	    	if (servicePlaylist != null) {
    	    	Playlist.prepareComparison();
        		// Check identity before equality
        		if (!servicePlaylist.isIdentical((Object)playlist)) {
	        		// When the service plays a different list, the method returns early and the
	        		// service keeps its own playlist.
	        		if (servicePlaylist.matches(newPlaylist)) {
            			// Time to synchronize the playlists
	        			int serviceIndex = servicePlaylist.getCurrentIndex();
	        			// The service's index is stale when it is -1 or points at an item other
	        			// than the service's current item. In that case the item is looked up in
	        			// the new list, first by item and then by URI. For example, the service on
	        			// item X at index 3, with X at index 5 in the new list, gives 5.
	        			if (serviceIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
	        				// The service's item is not current in the old playlist,
	        				// so look it up in the new playlist.
	        				AudioItem serviceItem = audioService.getCurrentItem();
	        				if (serviceItem != null) {
	        					serviceIndex = newPlaylist.indexOf(serviceItem);
	        					if (serviceIndex == -1) {
	        						// Compare URIs as a backup measure
	        						serviceIndex = newPlaylist.indexOfUri(serviceItem.getUri());
	        					}
	        				} else {
	        					serviceIndex = -1;
	        				}
	        			}
	        			// An index that is still invalid, such as -1, leaves newPlaylist's own
	        			// current index unchanged.
	        			if (newPlaylist.isValidIndex(serviceIndex)) {
	        				newPlaylist.setCurrentIndex(serviceIndex);
	        			}
	        		} else {
	        			return;
	        		}
        		}
        		// Copying the service state lets the new list's rows show the same playing or
        		// paused state.
        		newPlaylist.setPlaybackState(audioService.getState());
	    	}
	    	
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
    }

	void setTimeText(String text) {
		// setTimeText looks the view up on first use. It does nothing while the layout has no
		// time_current view.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private String ringtoneTypeName(int type) {
		String typeName;
		// Only the three RingtoneManager types have a name, and any other value throws
		// IllegalArgumentException. Context menu groups 1 to 3 pass only these three.
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void expandPlaylist() {
		// Sends the manager a playlist carrying only its name, modes and owner, together with the
		// resource arrays that list the tracks. The manager fills it in and broadcasts
		// PLAYLIST_EXPANDED, or ERROR with status ERROR_EXPANDING.
		Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.EXPAND", null, this, Radio56215_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
					.setName("Radio56215/radio_playlist_336264_283381_56215")
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
		// If the builder returns null, a toast is shown and the list is rebuilt from the current
		// playlist.
		if (newPlaylist != null) {
	        serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", newPlaylist);
	        serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56215_track_files);
	        serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56215_track_titles);
	        serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56215_track_descriptions);
	        serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56215_track_types);
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56215_playlist.json");
			// The manager saves the file after expanding, which is why the EXPANDED handler does
			// not call savePlaylist.
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			// The spinner runs until the receiver calls hideRefreshProgress on EXPANDED or
			// ERROR_EXPANDING.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			setupList(getListView());
		}
	}

	PlaylistMode getPlaylistMode() {
		PlaylistMode result = null;

		// Order of preference: the activity's playlist, then the service's mode, then SEQUENTIAL
		// when neither exists.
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

	private void savePosition() {
        // Stores the first visible row and its pixel offset. For example, row 12 scrolled 40 px up
        // saves top -40, and setupList restores it with setSelectionFromTop.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = 0;
		if (v != null) {
			top = v.getTop();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				edit.putInt("listTop", top);
				Playlist playlist = this.playlist;
				if (playlist != null) {
            		// Player state and current track are stored too. The playlist's playback state
            		// must be non-null, because name() is called on it.
            		edit.putString("playerState", playlist.getPlaybackState().name());
                	edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}

	boolean isPlayingPlaylist() {
		// Compares with matches, not identity, so an equal copy of this playlist held by the
		// service still counts.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private Intent buildShareIntent() {
		String shareText = "";
		// While the service is active, the share text is the now-playing text, unless that is the
		// no_track placeholder, plus the item URI when shouldShareUri allows. Otherwise the
		// activity playlist's current track is described through describeItem.
		if (audioService != null && audioService.isActive()) {
			String serviceName = audioService.getNowPlayingText();
			if (serviceName != null && serviceName.length() > 0) {
				if (!serviceName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, serviceName);
				}
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.shouldShareUri()) {
				if (shareText.length() > 0) {
					// Add separator
					shareText += " ";
				}
				// Add the track URI
				shareText += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			shareText = describeItem(playlist.getCurrentItem());
		}
		// When nothing produced text, the share names the app title instead.
		if (shareText.length() == 0) {
			// Track has no title
			shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, actionBarColor));
		}
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		return sendIntent;
	}

	void showTimeTicker() {
		// Stops the blinking and shows the time. It does nothing until the time view has been
		// found.
		if (timeTicker != null && timeCurrentView != null) {
			timeTicker.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void showRefreshProgress() {
		// When the menu item is not created yet, only the flag is set. onCreateOptionsMenu then
		// calls back here once the item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	void hideRefreshProgress() {
		// The flag is cleared in both cases, so a spinner cannot reappear after a recreate once
		// the refresh has finished.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Drops the track info dialog, so the next showDialog builds its views again from the track
	 * info fields.
	 */
	void updateTrackInfoViews() {
		removeDialog(TRACK_INFO_DIALOG);
	}

    // Resets views on the playback section to
    // mimic the idle appearance.
	void resetPlaybackView() {
		// The seek bar is looked up once and kept until onStop clears it.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
    }
	
    /**
     * Refreshes the user interface
     * Used when the activity or service is bound.
     */
    void refreshPlaybackUi() {
		// Refresh the time text and buttons if this playlist is playing
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
	    		int servicePosition = audioService.getPosition();
	    		if (servicePosition != -1) {
		    		setTimeText(DurationFormat.formatMillis(servicePosition));
	    		} else {
		    		setTimeText("0:00");
	    		}
	    		if (audioService.isPlaying() && timeCurrentView != null) {
	    			// While playing, positionUpdater is posted on the time view to run after 1000
	    			// ms.
	    			timeCurrentView.postDelayed(positionUpdater, 1000);
	    		}
			} else {
	    		setTimeText("0:00");
			}
			
			// Update the buttons
			updatePlayButtons(audioService.isPlaying());
		}
    }

	final void savePlaylist() {
		// Sends the current playlist, which can be null, to be written to
		// Radio56215_playlist.json. The manager confirms with PLAYLIST_SAVED.
		Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.action.SAVE", null, this, Radio56215_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56215_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
		startService(serviceIntent);
	}

	void stopTimeTicker() {
		// Starts the blinking that marks paused playback. showTimeTicker stops it again.
		if (timeTicker != null) {
			timeTicker.startBlinking();
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
    	// SessionTracker is told before super.onBackPressed finishes the activity.
    	SessionTracker.onBackPressed(this);
    	super.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play first hands the service this playlist, so it plays this list even if
					// another was active. The index is the playlist's current one, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
		            audioService.refreshPlaylist();
	                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
	                // This PLAYER_TYPE value is the same one sent when binding in onStart.
	                serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
						// Start service if necessary
					startService(serviceIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					// Pause and stop go to the service whichever playlist it is playing.
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, it moves the track itself. Otherwise only the
				// local cursor moves and the rows are redrawn to show it.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
	    	    // Toggles based on the current mode from getPlaylistMode and confirms with a short
	    	    // toast.
	    	    if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
	    	    } else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
	    		}
			} else if (id == R.id.indicator_repeat_box) {
		    	// Reads the stored REPEAT_MODE, defaulting to OFF, and cycles OFF, ONE_TRACK,
		    	// ALL_TRACKS, then OFF again.
		    	RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

    @SuppressWarnings("deprecation")
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
    	// The menu item id carries the adapter position, because onCreateContextMenu passes
    	// info.position, and listOffset turns it into a playlist index. An id of -1 goes to super.
    	int postion = item.getItemId();
    	if (postion != -1) {
	    	postion += listOffset;
	    	Intent intent;
	    	AudioService audioService;
	    	Playlist playlist;
	    	AudioItem selectedItem;
	    	
	    	// Handle item selection
		    switch (item.getGroupId()) {
		    // Groups 1 to 3 map to ringtone, notification and alarm. The item is consumed even
		    // when its flag is off.
		    case 1:
		    	if (ringtoneEnabled) {
			    	setAsRingtone(postion, RingtoneManager.TYPE_RINGTONE);
		    	}
		        return true;
		    case 2:
		    	if (notificationEnabled) {
			    	setAsRingtone(postion, RingtoneManager.TYPE_NOTIFICATION);
		    	}
		        return true;
		    case 3:
		    	if (alarmEnabled) {
			    	setAsRingtone(postion, RingtoneManager.TYPE_ALARM);
		    	}
		        return true;
		    // Shares a description of the long-pressed row, not the playing track, and falls back
		    // to the app title when the text is empty.
		    case 4:
		    	intent = null;
		    	if (shareEnabled) {
		    		playlist = this.playlist;
		            if (playlist != null) {
		                selectedItem = playlist.getItem(postion);
		                if (selectedItem != null) {
		                	String shareText = describeItem(selectedItem);
		                	if (shareText.length() == 0) {
		                		shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, actionBarColor));
		                	}
			        		intent = new Intent(Intent.ACTION_SEND);
			        		intent.setType("text/plain");
			        		intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
		    // Shows progress dialog 3. Its onPrepareDialog starts the loader for trackInfoItem.
		    case 6:
		        playlist = this.playlist;
		        if (playlist != null) {
		            selectedItem = playlist.getItem(postion);
		            if (selectedItem != null) {
		            	trackInfoItem = selectedItem;
			            showDialog(3);
		            }
		        }
		        return true;
		    // Groups 11 and 12 both download cacheable non-live items. They differ only in the
		    // third startDownload argument and the matching AUTOPLAY extra, true for 11 and false
		    // for 12. Without a bound cache service, a DOWNLOAD intent starts it instead.
		    case 11:
		        playlist = this.playlist;
		        if (playlist != null) {
		            selectedItem = playlist.getItem(postion);
		            if (selectedItem != null) {
		            	if (selectedItem.isCacheable()) {
			            	if (!selectedItem.getSource().isLiveStream()) {
			    		        if (audioCacheService != null) {
			    		        	audioCacheService.startDownload(selectedItem.getUri(), false, true);
			    		        } else {
			    		            intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			    		            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", selectedItem.getUri());
			    				    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
			    		            startService(intent);
			    		        }
			            	}
		            	}
		            }
		        }
		        return true;
		    case 12:
		        playlist = this.playlist;
		        if (playlist != null) {
		            selectedItem = playlist.getItem(postion);
		            if (selectedItem != null) {
		            	if (selectedItem.isCacheable()) {
			            	if (!selectedItem.getSource().isLiveStream()) {
			    		        if (audioCacheService != null) {
			    		        	audioCacheService.startDownload(selectedItem.getUri(), false, false);
			    		        } else {
			    		            intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
			    		            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", selectedItem.getUri());
			    				    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
			    		            startService(intent);
			    		        }
			            	}
		            	}
		            }
		        }
		        return true;
		    // Cancelling needs the bound cache service, and there is no intent fallback.
		    case 13:
		        playlist = this.playlist;
		        if (playlist != null) {
		        	if (audioCacheService != null) {
			            selectedItem = playlist.getItem(postion);
			            if (selectedItem != null) {
				        	audioCacheService.cancelDownload(selectedItem.getUri());
			            }
		        	}
		        }
	            return true;
		    // Groups 14 and 15 both play the row through playTrack.
		    case 14:
		    	playTrack(postion);
		        return true;
		    case 15:
		    	playTrack(postion);
		        return true;
		    // Pauses only when the row is the current track of the playlist the service is
		    // playing.
		    case 16:
				audioService = this.audioService;
		    	playlist = this.playlist;
		    	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
				    if (playlist.isCurrentIndex(postion)) {
		            	// Pause the service
		    	        audioService.refreshPlaylist();
		    	        audioService.setAutoPlay(false);
			            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				    }
		    	}
		        return true;
		    case 17:
				audioService = this.audioService;
		    	playlist = this.playlist;
		    	if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
				    if (playlist.isCurrentIndex(postion)) {
		            	// Stop the service
		    	        audioService.refreshPlaylist();
		    	        audioService.setAutoPlay(false);
			            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				    }
		    	}
		        return true;
		    // Stops the service if the row is its current track, and in every case resets that
		    // item's cache progress to 0. Rows are redrawn only when something changed.
		    case 18:
				audioService = this.audioService;
		    	playlist = this.playlist;
		    	boolean serviceInfoChanged = false;
		    	boolean cacheInfoChanged = false;
		    	if (audioService != null && playlist != null) {
		    		boolean isActive = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(postion));
				    if (isActive) {
		            	// Stop the service
		    	        audioService.refreshPlaylist();
		    	        audioService.setAutoPlay(false);
		    	        audioService.stop();
				        if (audioCacheService != null) {
				        	audioCacheService.setProgress(playlist.getItemUri(postion), 0);
				        }
			            serviceInfoChanged = true;
		            } else {
				        if (audioCacheService != null) {
				        	audioCacheService.setProgress(playlist.getItemUri(postion), 0);
				            cacheInfoChanged = true;
				        }
				    }
		    	}
		    	if (serviceInfoChanged || cacheInfoChanged) {
	    	    	BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
	    	    	if (listAdapter != null) {
	    	    		listAdapter.notifyDataSetChanged();
	    	    	}
		    	}
		    	return true;
		    // Deletes the cached file directly, or through a DELETE intent that starts the cache
		    // service when it is not bound.
		    case 19:
	    		playlist = this.playlist;
		        if (playlist != null) {
		            selectedItem = playlist.getItem(postion);
		            if (selectedItem != null) {
		    	        if (audioCacheService != null) {
		    	        	audioCacheService.deleteCachedFile(selectedItem.getUri());
		    	        } else {
		    	            intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
		    	            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", selectedItem.getUri());
		    	            startService(intent);
		    	        }
		            }
		        }
		        return true;
		    default:
		        return super.onContextItemSelected(item);
		    }
    	} else {
    		return super.onContextItemSelected(item);
    	}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The controls layout is swapped into the stub before the buttons are looked up below, so
        // findViewById can reach them.
        setContentView(R.layout.audio_list);
        
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    	if (controlsStub != null) {
    		controlsStub.setLayoutResource(R.layout.radio_controls);
    		int controlsId = -1;
    		controlsStub.setInflatedId(controlsId);
    		View controlsView = controlsStub.inflate();
    		// If inflation yields nothing, the stub is hidden so it takes no space.
    		if (controlsView == null) {
    			controlsStub.setVisibility(View.GONE);
    		}
    	}
        
        // Play, pause and stop all route to onClick, which tells them apart by view id.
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
        
		// actionBarColor holds -1 until the theme colour is read, so it is read once per instance.
		if (actionBarColor == -1) {
			actionBarColor = ThemeHelper.getThemeColor(this);
		}
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ThemeHelper.setHomeEnabled(ab, false);
			ThemeHelper.applyTheme(ab, actionBarColor);
		}
        
        ListView list = getListView();
        
        // Long-presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(list);
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Restores the dialog fields, the title and the refresh flags saved in
        // onSaveInstanceState, using the same keys.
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
            if (statusText != null) {
				setTrackTitle(statusText);
            }

         	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A new playlist request is made only when no load is running. Otherwise an earlier
        // instance's request is still in flight, and its answer is handled by this instance's
        // receiver.
        if (!Radio56215_PlaylistManager.isLoading(this)) {
    		// Create playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56215_track_types, R.array.Radio56215_track_files);
    		if (playlistExpandable) {
    			// Playlist will be expandable. No need to create playlist
    	     	needRefreshAction = true;     			
    	    	// Load playlist from file
    	    	long maxCacheAge = 24*60*60*1000L;
    			// Pending track info forces a fresh read, with maximum age 0, instead of accepting
    			// a file up to a day old.
    			if (showingTrackInfo || trackInfoItem != null) {
    				// Force a reload when track info is being shown
    				maxCacheAge = 0L;
    			}
    			// 24*60*60*1000 is 86,400,000 ms, so a saved playlist up to one day old is
    			// accepted.
    			loadPlaylist(maxCacheAge);
    		} else {
    			// Playlist will not be expandable, needs to be created immediately
    			playlist = new PlaylistBuilder(this)
    					.setName("Radio56215/radio_playlist_336264_283381_56215")
    					.addTracks(this, R.array.Radio56215_track_files, R.array.Radio56215_track_titles, R.array.Radio56215_track_descriptions, R.array.Radio56215_track_types)
    					.setExpandMode(ExpandMode.AUTOMATIC)
    					.setPlaylistMode(getPlaylistMode())
    					.setRepeatMode(RepeatMode.OFF)
    					.setOwner(getClass().getName())
    					.build();
    			// Copy playlist to activity
    			setupList(list);
    		}
        } else {
        	// On a fresh start the flags are recomputed, while a restored instance keeps its saved
        	// values.
        	if (savedInstanceState == null) {
	        	// The loader is running and an earlier instance of this activity
	        	// created the PlaylistManager, so change needRefreshAction
	        	// to the proper value.
    			playlistExpandable = Playlist.isExpandable(this, R.array.Radio56215_track_types, R.array.Radio56215_track_files);
				needRefreshAction = playlistExpandable;
        	}
        	// The spinner is shown when the running request is an expansion.
        	if (Radio56215_PlaylistManager.isExpanding(this)) {
    	     	showRefreshProgress();
        	}
        }
    	
    	// Make the volume buttons control the music stream
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	// SessionTracker and AppInitializer run after the layout and playlist setup.
    	SessionTracker.onCreate(this);
    	AppInitializer.initialize(this);
    }
    
	// Shows context menu for long-presses and alternate tap actions
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	// The item id is the raw adapter position and onContextItemSelected adds listOffset. The
    	// group id selects the action.
    	super.onCreateContextMenu(menu, v, menuInfo);
    	AdapterView.AdapterContextMenuInfo info =
    	        (AdapterView.AdapterContextMenuInfo) menuInfo;
		int postion = info.position + listOffset;
    	// No menu is offered for an index outside the playlist.
    	if (playlist != null && playlist.isValidIndex(postion)) {
	        AudioItem item = playlist.getItem(postion);
    	    if (item != null) {
    			menu.setHeaderTitle(item.getTitle());
    	        // Track info is offered only when the row has an item. Otherwise the header uses a
    	        // generic title.
    	        menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
    	    } else {
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    }
    	    if (ringtoneEnabled) {
    	        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
    	    }
    	    if (notificationEnabled) {
    	        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
    	    }
    	    if (alarmEnabled) {
    	        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
    	    }
    	    if (shareEnabled) {
    	        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
    	    }
    	}
    }

    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;

        // Dialog ids: 0 from DialogFactory, TRACK_INFO_DIALOG for track details, and 3 for the
        // progress dialog shown while info loads.
        switch (id) {
        case 0:
        	dialog = DialogFactory.create(this);
        	break;
	        
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            // A fresh view is inflated each time the dialog is built. updateTrackInfoViews removes
            // the dialog to force this.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new Radio56215ClickListener(this))
	                .setOnCancelListener(new Radio56215DismissListener(this))
	                .create();
            break;

        case 3:
        	// The cancel listener lets the user abandon a slow info load.
        	ProgressDialog ringtoneProgressDialog = new ProgressDialog(this);
            ringtoneProgressDialog.setMessage(getString(R.string.getting_track_info));
            ringtoneProgressDialog.setIndeterminate(true);
            ringtoneProgressDialog.setOnCancelListener(new Radio56215CancelListener(this));
            dialog = ringtoneProgressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing available, the provider starts with the share intent built now. Otherwise
        // the share item is removed.
        if (shareAvailable) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
        		ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
        		provider.setShareHistoryFileName("share_history.xml");
        		provider.setShareIntent(buildShareIntent());
	        }
        } else {
	        menu.removeItem(R.id.share);
        }
    	inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item stays only for expandable playlists, and a spinner requested earlier is
		// shown once the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
	        menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(menu);
    }

    @SuppressWarnings({"unused", "deprecation"})
	@Override
    protected void onDestroy() {
    	// SessionTracker is told before super.onDestroy.
    	SessionTracker.onDestroy(this);
        super.onDestroy();

        AudioService audioService = this.audioService;
    	
    	// cancel(true) may interrupt a running info load, and the pending item is dropped with it.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	trackInfoItem = null;

		// Only the reference is dropped here, because the binding itself already ended in onStop.
		this.audioService = null;
		
		if (albumArtView != null) {
        	albumArtView.setImageDrawable(null);
        	albumArtView.setBackgroundDrawable(null);
        	albumArtView = null;
		}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Negative indexes are ignored, and the tap still reaches super.
		int postion = position + listOffset;
    	if (postion >= 0) {
    		playTrack(postion);
    	}
    	super.onListItemClick(l, v, position, id);
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// result stays false for items not handled in the switch, which then go to ThemeHelper and
    	// finally to super.
    	boolean result = false;
    	
        switch (item.getItemId()) {
        case R.id.stop:
    		if (audioService != null) {
            	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
            result = true;
            break;
		case R.id.refresh:
			// The scroll position is saved first, so setupList restores it when the expanded
			// playlist arrives.
			savePosition();
			expandPlaylist();
			result = true;
	        break;
		case R.id.share:
			startActivity(buildShareIntent());
			result = true;
	        break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(PlaylistMode.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	// The repeat items act only when a playlist exists. Otherwise they fall through to
        	// ThemeHelper and super.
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
	    	    AudioService audioService = this.audioService;
	        }
	    	// Shows the no-current-track toast whenever this item is chosen.
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
	        break;
        }
    	
    	if (!result) {
	        if (ThemeHelper.handleMenuItem(this, item)) {
	    		result = true;
	    	} else {
	    		result = super.onOptionsItemSelected(item);
	    	}
		}
        return result;
    }

    @Override
    protected void onPause() {
    	SessionTracker.pauseSession();
    	SessionTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause and restored by setupList.
        savePosition();
        configChanging = false;
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

        // Runs each time the dialog is shown, and fills it only while showingTrackInfo is set and
        // the view exists.
        if (id == TRACK_INFO_DIALOG) {
	        if (showingTrackInfo && trackInfoView != null) {
                View view;
                TextView textView;
	    		
	        	// Update Metadata
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows a placeholder, because the title row is never
					// hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    		textView.setText(trackInfoTitle);
					} else {
			    		textView.setText(getString(R.string.track_has_no_title));
					}
				}

		    	// Each optional field has a heading, a separator line and a text view, and all
		    	// three are shown or hidden together.
		    	view = trackInfoView.findViewById(R.id.artist_heading);
				View view2 = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (view != null) {
		    			view.setVisibility(View.VISIBLE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoArtist);
		    			textView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (view != null) {
		    			view.setVisibility(View.GONE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
				}

		    	view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (view != null) {
		    			view.setVisibility(View.VISIBLE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoAlbum);
		    			textView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (view != null) {
		    			view.setVisibility(View.GONE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
				}

		    	view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (view != null) {
		    			view.setVisibility(View.VISIBLE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoYear);
		    			textView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (view != null) {
		    			view.setVisibility(View.GONE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
				}

		    	view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if (view != null) {
		    			view.setVisibility(View.VISIBLE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
		    		}
				} else {
		    		if (view != null) {
		    			view.setVisibility(View.GONE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
				}

		    	view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if (view != null) {
		    			view.setVisibility(View.VISIBLE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.VISIBLE);
		    		}
		    		if (textView != null) {
		    			textView.setText(trackInfoDescription);
		    			textView.setVisibility(View.VISIBLE);
		    			
		    			// Scrolling is posted to run later, after the description text has been
		    			// set.
		    			ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			if (scroller != null) {
		    				scroller.post(new Radio56215ScrollRunnable(this, scroller));
		    			}
		    		}
				} else {
		    		if (view != null) {
		    			view.setVisibility(View.GONE);
		    		}
		    		if (view2 != null) {
		    			view2.setVisibility(View.GONE);
		    		}
		    		if (textView != null) {
		    			textView.setVisibility(View.GONE);
		    		}
				}
			}
        } else if (id == 3) {
    		// Picks a loader by source: ItemLoadTask for live streams, AssetLoadTask for bundled
    		// assets, and MetadataLoader for everything else.
    		AudioItem selectedItem = trackInfoItem;
    		if (selectedItem != null) {
	        	if (selectedItem.getSource().isLiveStream()) {
					trackInfoItem = selectedItem;
	            	DownloadCallback callback = new DownloadCallback(this, selectedItem);
	            	ItemLoadTask loader = new ItemLoadTask(callback);
	            	trackInfoTask = loader;
	            	loader.execute(selectedItem.getUri());
	        	} else {
    		    	// Start a loader to load Metadata for dialog
					trackInfoItem = selectedItem;
	        		TrackCallback callback = new TrackCallback(this, selectedItem);
	        		// An asset path joins the playlist folder and item URI. For example, folder
	        		// "music" and URI "a.mp3" give "music/a.mp3", and an empty folder leaves the
	        		// URI as is.
	        		if (selectedItem.isAsset()) {
	        			AssetLoadTask loader = new AssetLoadTask(callback);
	        			trackInfoTask = loader;
	        			try {
	        				AssetFileDescriptor afd;
	        				String formUri = selectedItem.getUri();
	        				String rawPath;
	        				String folder = this.playlist != null ? this.playlist.getFolder() : null;
	        				if (folder == null || "".equals(folder)) {
	        					rawPath = formUri;
	        				} else {
	        					rawPath = folder + "/" + formUri;
	        				}
	        				
                            afd = getAssets().openFd(rawPath);
	        				loader.execute(afd);
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        				trackInfoTask = null;
	        				trackInfoItem = null;
	        				if (mainHandler != null) {
	        		    		mainHandler.post(new ErrorPoster(this, selectedItem));
	        				}
	        			}
	        		} else {
	        			MetadataLoader loader = new MetadataLoader(callback);
	        			trackInfoTask = loader;
	        			loader.execute(selectedItem.getUri());
	        		}
	        	}
    		} else {
	    		// With no item, EmptyPoster handles the empty request on the main thread.
	    		if (mainHandler != null) {
	                mainHandler.post(new EmptyPoster(this));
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
		// Only expandable playlists are refreshed on restart. EXPANDED runs the expansion again,
		// SAVED reloads with a one-day maximum age, and other statuses do nothing.
		if (playlistExpandable) {
			SessionTracker.restartSession();
			PlaylistStatus status = Radio56215_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
		    	// Load playlist from file
		    	long maxCacheAge = 24*60*60*1000L;
				loadPlaylist(maxCacheAge);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume applies it to the list view.
        listState = state.getParcelable("listState");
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
    	// Mark that a configuration change is occurring
    	configChanging = true;
    	
    	return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list's own scroll state is captured alongside the row offset saved by savePosition.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog scroll offset is captured only while the dialog is open.
        if (showingTrackInfo && trackInfoView != null) {
    		View scroller = trackInfoView.findViewById(R.id.scrollview);
    		if (scroller != null) {
    			trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // These keys must match the ones read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);

        ThemeHelper.applyTheme(getSupportActionBar(), actionBarColor);

		// Update player type preference
        playbackType = PodcastPreferences.getPlayerType(this);
	    
	    // Binds at most once per start. serviceBindRequested stops a second request while the
	    // first is pending, and onStop clears both flags.
	    if (!serviceBound && !serviceBindRequested) {
	    	// Bind the service if necessary
	    	serviceBindRequested = true;

			Intent serviceIntent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
  	
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    }

	    // The filter covers every action that Radio56215$AudioServiceReceiver handles.
	    // Registration happens only when no receiver exists.
	    if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Radio56215$AudioServiceReceiver(this);
	        if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
	        }
	    }

	    if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Radio56215$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
	        }
	    }

	    // The filter lists every manager action that Radio56215$PlaylistManagerReceiver handles.
	    if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev283381.app336264.Radio56215.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new Radio56215$PlaylistManagerReceiver(this);
	        if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
	        }
	    }

	    // Repaints the controls in case playback changed while the screen was stopped.
	    refreshPlaybackUi();
	}
    
	@Override
    protected void onStop() {
        super.onStop();

    	// Expandable playlists are saved on stop unless a save is already running.
    	if (playlistExpandable && !Radio56215_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}
        
    	if (refreshTask != null) {
    		refreshTask.cancel(true);
    		refreshTask = null;
    	}
    	
	    // Only a completed binding is released.
	    if (serviceBound) {
	    	unbindService(playerConnection);
	    	serviceBound = false;
	    	serviceBindRequested = false;
	    }
	    // Unregistering pairs with onStart, and nulling lets the next onStart register fresh
	    // receivers.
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
        
        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        
	    // Any spinner is removed while stopped.
	    hideRefreshProgress();
	    SessionTracker.stopSession();
    }

    @SuppressWarnings("unused")
	@Override
    protected void onUserLeaveHint() {
        AudioService audioService = this.audioService;
    }
}

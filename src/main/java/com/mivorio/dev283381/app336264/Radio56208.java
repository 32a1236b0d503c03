/*
 * A list screen for a radio playlist defined by resource arrays, driving a bound audio service and
 * an optional audio cache service. onCreate either builds the playlist straight from resources or
 * asks the playlist manager service to load a stored JSON copy, expanding it when none is usable.
 * Replies come back through broadcast receivers that are registered in onStart and removed in
 * onStop, alongside the audio service binding. Row taps, transport buttons and menus become
 * intents or calls to the audio service. Shuffle and repeat changes go to the playlist, the
 * service and shared preferences. Track info is fetched by a task started when its progress dialog
 * is prepared, then shown in a dialog filled from the trackInfo fields.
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
import android.widget.ListAdapter;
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
 * Also acts as the click listener for the play, pause and stop buttons wired in onCreate, and for
 * any other view that passes clicks here.
 */
public class Radio56208 extends SherlockListActivity implements View.OnClickListener {
    /**
     * 86,400,000 ms, passed to loadPlaylist as the maximum age of the stored playlist on a normal
     * start and on restart.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * An item id of -1 skips the group switch and goes straight to super.onContextItemSelected.
     */
    private static final int NO_CONTEXT_MENU_ID = -1;
    /**
     * Context menu group ids. The group picks the action in onContextItemSelected, while the item
     * id carries the row's adapter position. onCreateContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP = 11;
    private static final int PLAY_DOWNLOADED_FILE_CONTEXT_MENU_GROUP = 12;
    private static final int STOP_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_AUDIO_CONTEXT_MENU_GROUP = 14;
    private static final int PLAY_VIDEO_CONTEXT_MENU_GROUP = 15;
    private static final int START_AUDIO_PLAYLIST_CONTEXT_MENU_GROUP = 16;
    private static final int START_VIDEO_PLAYLIST_CONTEXT_MENU_GROUP = 17;
    private static final int QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_FILE_CONTEXT_MENU_GROUP = 19;

    /**
     * Ids for showDialog, built in onCreateDialog and filled or started in onPrepareDialog.
     */
    private static final int DIALOG_ERROR = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Views are looked up lazily and cached. trackTitleView and seekBar are nulled in onStop, and
     * trackTitleView also in playTrack, so the next use finds them again.
     */
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Package-visible so the audio service receiver can update it directly.
     */
    TextView currentTimeView;
    SeekBar seekBar;

    /**
     * -1 means the theme color has not been read yet; onCreate fills it from ThemeHelper.
     */
    int themeColor = -1;
    private AltCacheSyncTask playlistTask;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The audio service this screen controls. Callers check it for null, and onDestroy clears it.
     */
    AudioService audioService;
    /**
     * The playlist the list shows. The playlist manager receiver replaces it when a load or
     * expansion finishes.
     */
    Playlist playlist;
    PendingLoader pendingTask;

    private Toast toast = null;
    private Parcelable listState;
    /**
     * bindRequested keeps onStart and playTrack from binding again while a bind is pending. onStop
     * clears both flags only when serviceBound is set.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gates for context menu entries and their actions; with these initial values only sharing is
     * offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While false, onCreateOptionsMenu removes the share action provider item.
     */
    private boolean shareProviderEnabled = false;

    boolean keepPlaylistOnStop = false;

    /**
     * True when the resource arrays call for expansion, in which case the playlist goes through
     * the manager and is saved in onStop.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * refreshInProgress records a spinner request made before the menu exists, so
     * onCreateOptionsMenu can show it. refreshNeeded keeps the refresh item in the menu. Both are
     * kept across recreation.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    /**
     * Added to adapter positions to give playlist indexes; nothing here changes it from 0.
     */
    private int listOffset;
    private Radio56208$AudioServiceReceiver audioServiceReceiver;
    private Radio56208$SetRingtoneReceiver ringtoneReceiver;
    private Radio56208$PlaylistManagerReceiver playlistManagerReceiver;
    AudioCacheService audioCacheService;
    /**
     * The last text given to setTrackTitle, kept even without a view, saved in instance state and
     * compared against no_track by the receivers.
     */
    String statusText;
    boolean playerBound;
    /**
     * Makes the time label blink while paused (startBlinking) and steady otherwise (stopBlinking).
     */
    ProgressTicker playbackControl = new ProgressTicker(new PlaybackListener(this));
    private View trackInfoView;
    /**
     * Track info state, all saved in onSaveInstanceState and restored in onCreate, so a pending
     * lookup or an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, captured on save and reset for each new dialog.
     */
    int trackInfoScrollY;
    private boolean activityPaused;
    /**
     * Posts the track info error and no-track runnables so they run after onPrepareDialog returns
     * rather than inside it.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceConnection56208(this);
    private ServiceConnection cacheConnection = new Radio56208CacheConnection(this);

    /**
     * Posted by updatePlaybackUi to run 1000 ms later while the service is playing.
     */
    Runnable positionUpdater = new PositionRunnable(this);

    /**
     * Builds the share text for an item. The title comes first, then a bracketed, comma-joined
     * list of whichever of album, artist and year are non-empty, then the URI if the item asks for
     * it to be shared. An item with no title uses its URI alone. The text is then put into the
     * listening_to string; a null item yields that string around "".
     */
    private String describeTrack(final AudioItem audioItem) {
        String result = "";
        AudioItem item = audioItem;
        if (item != null) {
            result = item.getTitle();
            if (result != null && result.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album empty, artist "Band", year "1999" gives "Song
                // (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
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
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getUri();
                }
            } else {
                // No title: the URI is used, and a null or empty URI becomes "".
                result = audioItem.getUri();
                if (result != null && result.length() > 0) {
                    result = audioItem.getUri();
                } else {
                    result = "";
                }
            }
        }
        String textToShare = getString(R.string.listening_to, result);
        return textToShare;
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, a valid row
     * and a non-live item, and, for ringtones only, that the device has a phone radio. The first
     * failure shows a long toast and stops. Otherwise SetRingtoneService is started with the item,
     * the playlist folder and the sound type. soundType must be one of the three RingtoneManager
     * types, as soundTypeName throws for anything else.
     */
    private void setAsSound(final int rowPosition, final int soundType) {
        String state = Environment.getExternalStorageState();
        boolean canWriteExternal = Environment.MEDIA_MOUNTED.equals(state);
        if (!canWriteExternal) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        } else {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(rowPosition)) {
                    audioItem = currentPlaylist.getItem(rowPosition);
                }
                if (audioItem != null) {
                    if (audioItem.getSource().isLiveStream()) {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Without a telephony manager the device is treated as a phone
                        boolean canWriteToPhone = true;
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            int phoneType = telephonyManager.getPhoneType();
                            // PHONE_TYPE_NONE means no voice radio, which blocks only ringtones;
                            // notification and alarm sounds still go ahead.
                            canWriteToPhone = !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (!canWriteToPhone && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks the playlist manager to read the stored JSON playlist, passing minAge as its
     * MAX_AGE_MILLISECS extra. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * the playlist manager receiver.
     */
    private void loadPlaylist(long minAge) {
        Intent loaderIntent = new Intent("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.LOAD", null, this, Radio56208_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56208_playlist.json");
        loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", minAge);
        startService(loaderIntent);
    }

    /**
     * Creates the adapter on first use, otherwise swaps the current playlist into the existing
     * one, which must be a PlaylistAdapter. It then scrolls to the row and pixel offset stored by
     * saveListPosition, or to 0 and 0 when none were stored. A null listView makes it do nothing,
     * though the scroll itself uses getListView().
     */
    void refreshList(final ListView listView) {
        int index;
        int top;
        if (listView != null) {
            ListAdapter adapter = getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56208);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                index = settings.getInt("listIndex", 0);
                top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Sets the mode on the screen's playlist and on the service's playlist, which need not be the
     * same object. It then stores the mode name under PLAYLIST_MODE in the shared AudioActivity
     * preferences; commit writes synchronously. The toast shows only for a non-empty message.
     */
    private void setPlaylistMode(final PlaylistMode newPlaylistMode, final String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(newPlaylistMode);
        }
        AudioService audioService = this.audioService;
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(newPlaylistMode);
        }
        SharedPreferences appPreferences = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newPlaylistMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Sets the mode on the service itself and on the screen's playlist, then stores it under
     * REPEAT_MODE, the value the repeat button cycles from.
     */
    private void setRepeatMode(final RepeatMode newRepeatMode, final String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newRepeatMode);
        }
        SharedPreferences appPreferences = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (appPreferences != null) {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newRepeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Reuses one Toast, so quick repeated messages replace its text rather than queueing new
     * toasts.
     */
    private void showMessage(final String message) {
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
     * Shows exactly one of play and pause. Pause is shown only when playing is asked for and the
     * service is playing this screen's playlist; otherwise play is shown.
     */
    void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * Returns true if the given track has already been downloaded to the audio cache.
     */
    boolean isDownloaded(final String uri) {
        // Needs the cache service bound; without it the result is false even when the cached file
        // exists.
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
     * Marks the row current, hands the playlist to the service and starts its play action with the
     * track index. The adapter must already be set, since getItem is called on it unguarded.
     */
    private void playTrack(final int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackNumber);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackNumber);
            startService(audioIntent);
            // Nulled so that updatePlaybackUi finds the view again and reloads the title from the
            // service.
            trackTitleView = null;
            // If not bound yet, the same intent binds the service, and the UI is updated only when
            // bound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the service's current track
     * selected when the service was already playing the same playlist.
     */
    void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // With no playlist in the service, this block is skipped and the new list is
                // simply handed over.
                Playlist.prepareComparison();
                // isIdentical is checked against the activity's old playlist, not newPlaylist, so the
                // current index is not carried over when the service was already on the activity's
                // list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // The service holds a different list, so it is left as it is and not replaced.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by URI. Example: the service is at index 3 but its track is row 5 of
                    // the new list, so the index becomes 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new list's own index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's state into the new list before the service receives it.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Finds time_current on first use; the label stays untouched if the layout has no such view.
     */
    void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(final int type) {
        String result = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * statusText is stored even when no title view exists, so the text survives into saved state.
     */
    void setTrackTitle(final String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds a playlist without tracks, using the current shuffle mode and repeat OFF. It asks the
     * playlist manager to fill it from the four resource arrays and save it to the JSON file. The
     * reply arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the receiver hides the spinner
     * started here.
     */
    final void expandPlaylist() {
        Intent loaderIntent = new Intent("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.EXPAND", null, this, Radio56208_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder.setName("Radio56208/radio_playlist_336264_283381_56208").
                setExpandMode(ExpandMode.AUTOMATIC).
                setPlaylistMode(getPlaylistMode()).
                setRepeatMode(RepeatMode.OFF).
                setOwner(getClass().getName()).build();
        if (playlist != null) {
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56208_track_files);
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56208_track_titles);
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56208_track_descriptions);
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56208_track_types);
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56208_playlist.json");
            loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(loaderIntent);
            showRefreshProgress();
        } else {
            String message = getString(R.string.unable_to_expand_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * The mode comes from the activity's playlist, else from the service, else SEQUENTIAL.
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
     * Always OFF: the repeat mode that a built or loaded playlist gets.
     */
    final RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Stores the first visible row and its pixel top in the activity's private preferences; the
     * top is negative when the row is partly scrolled off, for example -40. With no child rows the
     * top is 0. It also stores the playback state name and current index when there is a playlist.
     * refreshList reads listIndex and listTop back.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View row = getListView().getChildAt(0);
        int top = (row == null) ? 0 : row.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                Playlist playlist = this.playlist;
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlaybackActive() {
        // True only while the service's playlist matches this screen's. The receivers and the
        // previous and next buttons use it to tell whether the service is playing this list.
        boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Prefers the service's now-playing text, unless it is the no_track string, followed by the
     * current URI when the item asks for it. Without an active service it describes the playlist's
     * current item. If all of that is empty, the app title is used. Example: active service, text
     * "News", no URI sharing gives listening_to with "News".
     */
    private Intent buildShareIntent() {
        String textToShare = "";
        if (audioService != null && audioService.isActive()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                textToShare = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null && currentTrack.shouldShareUri()) {
                if (textToShare.length() > 0) {
                    textToShare += " ";
                }
                textToShare += currentTrack.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            textToShare = describeTrack(playlist.getCurrentItem());
        }
        if (textToShare.length() == 0) {
            textToShare = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
        return shareIntent;
    }

    /**
     * Acts only once the time label has been found; it stops the blinking and makes the label
     * visible again.
     */
    void resumeProgressTicker() {
        if (playbackControl != null && currentTimeView != null) {
            playbackControl.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no refresh item yet, the request is only recorded for onCreateOptionsMenu. With one,
     * the spinner action view is shown at once and the pending flag is cleared.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation does not show the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Finds the seek bar if needed, sets it to 0 and the time label to 0:00.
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
     * Does nothing unless the service plays this screen's playlist. A position of -1 means none is
     * known and shows 0:00. While playing, positionUpdater is posted to run 1000 ms later. The
     * buttons follow the service's isPlaying.
     */
    final void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    String result = DurationFormat.formatMillis(position);
                    setCurrentTime(result);
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager to write to the JSON file; the PLAYLIST_SAVED
     * reply leads to no action in the receiver.
     */
    final void savePlaylist() {
        Intent loaderIntent = new Intent("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.action.SAVE", null, this, Radio56208_PlaylistManager.class);
        loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56208_playlist.json");

        loaderIntent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
        startService(loaderIntent);
    }

    /**
     * The blinking time label is how a pause is shown.
     */
    void pauseProgressTicker() {
        if (playbackControl != null) {
            playbackControl.startBlinking();
        }
    }

    /**
     * The track info lookup is over: its item and task are dropped.
     */
    void clearTrackInfoLoading() {
        trackInfoItem = null;
        trackInfoTask = null;
    }

    /**
     * A new track info dialog starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog, so the next showDialog builds its views again from the track
     * info fields.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The session tracker is told before super, which may finish the activity.
        SessionTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewID = view.getId();
            // Play hands the playlist to the service and starts at its current index, or 0 without
            // a playlist, with player type 3. Pause and stop just send the service's action and
            // need a known service.
            if (viewID == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            } else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewID == R.id.prev) {
                // When the service plays this list, the service moves track. Otherwise only the
                // screen's playlist index moves and the list redraws, with no playback started.
                if (isPlaybackActive()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else if (viewID == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                PlaylistMode playlistMode = getPlaylistMode();
                if (playlistMode == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (viewID == R.id.indicator_repeat_box) {
                // The cycle starts from the stored mode.
                SharedPreferences repeatPreferences = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. valueOf throws if
                // the stored name is not a RepeatMode constant.
                RepeatMode repeatMode = RepeatMode.valueOf(repeatPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the adapter position set in onCreateContextMenu, shifted by listOffset to
     * index the playlist. Every known group marks the item handled, even when a gate flag or null
     * check skips its action, so only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id != NO_CONTEXT_MENU_ID) {
            int orderInList = id;
            int rowPosition = orderInList + listOffset;
            switch (item.getGroupId()) {
                case RINGTONE_CONTEXT_MENU_GROUP:
                    if (ringtoneAllowed) {
                        setAsSound(rowPosition, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP:
                    if (notificationAllowed) {
                        setAsSound(rowPosition, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case ALARM_CONTEXT_MENU_GROUP:
                    if (alarmAllowed) {
                        setAsSound(rowPosition, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case SHARE_CONTEXT_MENU_GROUP:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(rowPosition);
                            if (audioItem != null) {
                                String textToShare = describeTrack(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                String errorMessage = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String errorMessage = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Download and play-downloaded differ only in autoPlay, true and false. Without a
                // bound cache service the request goes as a DOWNLOAD intent that carries no
                // replace flag. Live streams and items that can't be cached are skipped.
                case DOWNLOAD_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
                            final AudioCacheService cacheService = this.audioCacheService;
                            final String fileURL = audioItem.getUri();
                            final boolean replaceExistingItem = false;
                            final boolean autoPlay = true;
                            if (cacheService != null) {
                                cacheService.startDownload(fileURL, replaceExistingItem, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fileURL);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case PLAY_DOWNLOADED_FILE_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getSource().isLiveStream()) {
                            final AudioCacheService cacheService = this.audioCacheService;
                            final String fileURL = audioItem.getUri();
                            final boolean replaceExistingItem = false;
                            final boolean autoPlay = false;
                            if (cacheService != null) {
                                cacheService.startDownload(fileURL, replaceExistingItem, autoPlay);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fileURL);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoPlay);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case STOP_DOWNLOAD_CONTEXT_MENU_GROUP:
                    // Cancelling needs the cache service bound; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    handled = true;
                    break;
                case PLAY_AUDIO_CONTEXT_MENU_GROUP:
                    playTrack(rowPosition);
                    handled = true;
                    break;
                case PLAY_VIDEO_CONTEXT_MENU_GROUP:
                    playTrack(rowPosition);
                    handled = true;
                    break;
                case START_AUDIO_PLAYLIST_CONTEXT_MENU_GROUP:
                    // Acts only when the row is the current track of the list the service plays,
                    // then sends the pause action. The next group does the same with the stop
                    // action.
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition))) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    handled = true;
                    break;
                case START_VIDEO_PLAYLIST_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition))) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    handled = true;
                    break;
                case QUEUE_DOWNLOAD_CONTEXT_MENU_GROUP:
                    if (audioService != null && playlist != null) {
                        // If the row is the service's current track, the service is stopped
                        // directly. With a cache service bound, the row's progress is reset to 0.
                        // The list redraws if either happened.
                        boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPosition);
                        if (isCurrentTrack) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.stop();
                        }
                        boolean updateList = isCurrentTrack;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(rowPosition), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case DELETE_FILE_CONTEXT_MENU_GROUP:
                    // Deletes through the bound cache service, or else through a DELETE intent
                    // that starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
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
                    handled = true;
                    break;
                case TRACK_INFO_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(rowPosition);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // for that dialog starts the lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Called when activity is first created. This is where you should do all of your normal static
     * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
     * containing the activity's previous state, if that state was captured. Always followed by
     * onStart().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        // The control bar is a ViewStub replaced by radio_controls. With NO_ID the inflated layout
        // keeps its own root id, and the stub is hidden if inflation gives no view.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub is inflated, so the controls added by inflation can be found.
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

        ListView listView = getListView();
        registerForContextMenu(listView);
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333); //dark gray, 50% transparent
        }

        // Restores track info and refresh flags from a recreation; the saved title is shown at
        // once.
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the manager is idle, an expandable playlist is loaded from storage and a fixed one is
        // built from resources and shown at once. If it is busy, its pending reply supplies the
        // playlist, and a running expansion gets the spinner.
        if (!Radio56208_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio56208_track_types,
                    R.array.Radio56208_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age 0 when a track info dialog or lookup is pending, else ONE_DAY. Example:
                // neither pending gives 86,400,000.
                long minAge = showingTrackInfo || trackInfoItem != null ? 0 : ONE_DAY;
                loadPlaylist(minAge);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                playlist = builder.setName("Radio56208/radio_playlist_336264_283381_56208").
                        addTracks(this,
                                R.array.Radio56208_track_files,
                                R.array.Radio56208_track_titles,
                                R.array.Radio56208_track_descriptions,
                                R.array.Radio56208_track_types).
                        setExpandMode(ExpandMode.AUTOMATIC).
                        setPlaylistMode(getPlaylistMode()).
                        setRepeatMode(RepeatMode.OFF).
                        setOwner(getClass().getName()).build();

                refreshList(listView);
            }
        } else {
            // After recreation the saved flags stand; only a fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio56208_track_types,
                        R.array.Radio56208_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio56208_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // List context menus pass an AdapterContextMenuInfo, whose position becomes each item's
        // id. An invalid row or no playlist leaves the menu empty.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int rowPosition = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(rowPosition)) {
            AudioItem audioItem = playlist.getItem(rowPosition);
            int orderInList = 0;
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, info.position, orderInList, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, info.position, orderInList, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, info.position, orderInList, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_CONTEXT_MENU_GROUP, info.position, orderInList, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, info.position, orderInList, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        Dialog dialog;
        switch (dialogID) {
            case DIALOG_ERROR:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated each time the dialog is built and kept for onPrepareDialog and
                // onSaveInstanceState; updateTrackInfoViews removes the dialog so it is built
                // again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new InfoOkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressCancelListener56208(this));
                break;
            default:
                dialog = super.onCreateDialog(dialogID);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Two menu resources are inflated into one menu. Share is removed unless the share
        // provider is enabled, and refresh is kept only when refreshNeeded is set.
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
                final String HISTORY_FILE_NAME = "share_history.xml";
                actionProvider.setShareHistoryFileName(HISTORY_FILE_NAME);
                actionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was requested before the refresh item existed.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Perform any final cleanup before an activity is destroyed. This can happen either because the
     * activity is finishing (someone called finish() on it), or because the system is temporarily
     * destroying this instance of the activity to save space. You can distinguish between these two
     * scenarios with the isFinishing() method.
     */
    @Override
    protected void onDestroy() {
        SessionTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        // Cancels a running track info lookup and drops the service, lookup item and album art
        // drawables.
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
     * This method is called when an item in the list is selected. Starts playback of the track.
     *
     * @param l the ListView where the click happened
     * @param v the view that was clicked within the ListView
     * @param position the position of the view in the list
     * @param id the row id of the item that was clicked
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int rowPosition = position + listOffset;
        // A negative playlist index is ignored, but super still receives the click.
        if (rowPosition >= 0) {
            playTrack(rowPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     *
     * @param item the clicked menu item
     * @return true if the menu item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before expanding, so refreshList can return to it
                // afterwards.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // Shuffle items apply the mode but leave handled false, so ThemeHelper and then
                // super also receive them.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a playlist; without one the mode is not
                // changed.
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

            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Shows the no_current_track toast whether or not there is a playlist.
                String message = getString(R.string.no_current_track);
                if (playlist != null) {
                    AudioService audioService = this.audioService;
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = ThemeHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        SessionTracker.pauseSession();
        SessionTracker.onPause(this);
        super.onPause();
        // Saved on every pause so refreshList can restore the position and the stored state stays
        // current.
        saveListPosition();
        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of artist, album, year, shoutcast and description shows its heading, line and
            // text only when non-empty, else hides all three. A missing title shows
            // track_has_no_title. The fields are filled only while showingTrackInfo is set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        String unknown = getString(R.string.track_has_no_title);
                        titleView.setText(unknown);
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
                        ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            final ScrollView descriptionScrollView = scrollview;
                            // Posted so the scroll runs after this method returns and the new text
                            // is in place.
                            descriptionScrollView.post(new ScrollRunnable56208(this, descriptionScrollView));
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the metadata task for the requested item: a live stream uses ItemLoadTask, a
            // bundled asset uses AssetLoadTask with a file descriptor, and anything else uses
            // MetadataLoader.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    trackInfoItem = item;
                    AltMetadataCallback callback = new AltMetadataCallback(this, item);
                    final ItemLoadTask ringtoneTask = new ItemLoadTask(callback);
                    trackInfoTask = ringtoneTask;
                    ringtoneTask.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback56208 callback = new TrackInfoCallback56208(this, item);
                    if (item.isAsset()) {
                        final AssetLoadTask assetLoadTask = new AssetLoadTask(callback);
                        trackInfoTask = assetLoadTask;
                        try {
                            String fileName = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // Asset names are relative to the playlist folder. Example: folder
                            // "radio", URI "a.mp3" opens "radio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetLoadTask.execute(afd);
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable56208(this, item));
                            }
                        }
                    } else {
                        final MetadataLoader metadataLoader = new MetadataLoader(callback);
                        trackInfoTask = metadataLoader;
                        metadataLoader.execute(item.getUri());
                    }
                }
            } else {
                // No item was recorded, for example after a recreation without one; the no-track
                // runnable handles it after this returns.
                if (handler != null) {
                    handler.post(new NoTrackRunnable56208(this));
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
        // For an expandable playlist, returning to the screen follows the manager's last status.
        // EXPANDED rebuilds from resources and SAVED reloads a stored copy at most ONE_DAY old;
        // any other status does nothing.
        if (playlistExpandable) {
            SessionTracker.restartSession();
            PlaylistStatus status = Radio56208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume, after which it is cleared so it is only used once.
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
        activityPaused = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the list scroll state, any pending lookup item, and the dialog scroll offset when
        // the dialog is showing. It also saves the track info and refresh fields that onCreate
        // restores.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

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

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user. Followed by onResume() if the
     * activity comes to the foreground, or onStop() if it becomes hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);
        ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getPlayerType(this);

        // Set up player
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already registered. onStop removes all three, so
        // broadcasts are handled only while the screen is started.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio56208$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, (filter));
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56208$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, (filter));
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio56208$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, (filter));
            }
        }

        // Brings the controls in line with a service that was already bound.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user, because another activity has been
     * resumed and is covering this one. This may happen because one activity is being started, or
     * one that was previously in the stack has been resumed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, since that work is already in
        // progress.
        if (playlistExpandable && !Radio56208_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        // Unbinds only when actually bound, then allows onStart to bind again.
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
        // Cached views are dropped so the next start looks them up again. The spinner is hidden
        // and its pending flag cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        SessionTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}

/*
 * Shows a list of audio tracks or streams and drives their playback through a bound AudioService,
 * keeping the on-screen controls in step with that service's broadcasts. The playlist either comes
 * straight from resource arrays or, when those arrays call for expansion, is loaded, expanded and
 * saved by Radio56213_PlaylistManager; its results arrive through a broadcast receiver that
 * installs the new playlist and hands it to the service. Lifecycle order matters: onCreate decides
 * whether to load or build the playlist, onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Context-menu items carry the list
 * row as their item id and the action as their group id. Repeat and shuffle choices go to a shared
 * preferences file, while the list scroll position goes to the activity's own preferences.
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
 * Displays a list of streams or audio files to play, and manages the process of playing them.
 */
public class Radio56213 extends SherlockListActivity implements View.OnClickListener {
    // Module-specific helper views
    private TextView trackTitleView;
    /**
     * Package-visible so the audio service receiver can use it. It is looked up only in that
     * receiver's Stopped handler and cleared in onStop, so until then position broadcasts update
     * the time text alone.
     */
    SeekBar seekBar;
    /**
     * Looked up on first use by setTimeText. It is also the view on which refreshPlaybackState
     * posts the next progress update, so no update is scheduled while it is missing.
     */
    TextView timeCurrent;

    // Play/pause buttons
    private ImageButton playButton;
    /**
     * Looked up on first use by onCreate or updatePlayButtons. updatePlayButtons toggles play and
     * pause so that only one of the two is visible; the stop button is only wired up in onCreate.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // True if there is an expandable playlist with this module
    private boolean playlistExpandable;

    // Album cover
    private ImageView albumArt;

    // Dialog IDs
    static final int PROGRESS_DIALOG = 0;
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog, and onPrepareDialog fills
     * TRACK_INFO_DIALOG and starts the lookup for GET_TRACK_INFO_DIALOG.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
    
    // Determines allowed menu actions
    private boolean ringtoneAllowed = false;
    /**
     * These flags control both adding the context menu items and acting on them; with the values
     * set here, only sharing is offered.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, as initialised, onCreateOptionsMenu removes the share action instead of
     * attaching a share provider to it.
     */
    private boolean shareEnabled = false;

    // List view
    private int listOffset;
    /**
     * List scroll state, captured in onSaveInstanceState or onRestoreInstanceState and applied
     * once in onResume before being dropped.
     */
    private Parcelable listState;

    // The playlist and service connection
    Playlist playlist;
    /**
     * Uses either check it for null or go through isPlaylistPlaying, which is false without it;
     * onDestroy clears it.
     */
    AudioService audioService;
    /**
     * bindRequested stops onStart and playTrack from issuing a second bind while one is pending or
     * in place; onStop clears both flags after unbinding so that the next start binds again.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set true in onRetainNonConfigurationInstance and false again in onPause.
     */
    private boolean configChanging;

    // UI values
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so a new status message replaces the text of the last one instead
     * of queueing behind it.
     */
    private Toast statusToast = null;

    // Refresh action bar item, string, and playlist loading task
    private MenuItem refreshItem;
    /**
     * True when refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows it then, and the flag survives recreation through the saved state.
     */
    private boolean progressShowing;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stop or a stopped service blanks the title.
     */
    String statusText;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheStateUpdateTask56213 loadTask;
    PendingLoader backgroundTask;

    /**
     * Created with the activity, so the runnables that onPrepareDialog posts run on the main
     * thread after the dialog preparation returns.
     */
    private final Handler handler = new Handler();

    // Broadcast receiver for AudioService events
    private Radio56213$AudioServiceReceiver audioServiceReceiver;

    // Our connection with the AudioService
    private ServiceConnection audioConnection = new ServiceConnection56213(this);

    // Caching service data
    private ServiceConnection cacheConnection = new CacheServiceConnection56213(this);
    /**
     * Download, delete, cancel and progress requests go straight to this service when it is set,
     * or otherwise start it with an intent; resetCacheState clears it.
     */
    AudioCacheService cacheService;
    boolean cacheReady;

    // Ticker for the time display
    ProgressTicker seekUpdater =
            new ProgressTicker(new ToggleVisibilityRunnable56213(this));

    // Playlist expansion manager
    private Radio56213$PlaylistManagerReceiver playlistManagerReceiver;

    boolean downloadsEnabled = false;
    /**
     * Posted on the time view one second ahead by refreshPlaybackState, and only while the service
     * is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable56213(this);
    private Radio56213$SetRingtoneReceiver ringtoneReceiver;

    // Data used for the track info display
    String trackInfoTitle;
    /**
     * Texts for the track info dialog. onPrepareDialog shows a section only when its string is
     * non-empty, and all of them are saved and restored with the instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from the saved state. While it is true, onCreate loads the playlist with a maximum
     * age of 0, and onSaveInstanceState records the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. Preparing GET_TRACK_INFO_DIALOG reads it, and onCreate
     * treats a restored one as a pending lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The running metadata task, kept so that onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Scroll offset of the track info text. It is saved from the view only while the dialog shows
     * and is zeroed by prepareTrackInfoDialog.
     */
    int trackInfoScrollY;

    /**
     * Builds share text for one item as "title (artist, album, year)", leaving out missing parts
     * and appending the URI when the item allows it; with no title, it uses the URI alone.
     * Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)", and
     * with URI sharing a space and the URI follow. The result always goes through the listening_to
     * format, so a null item still yields that format with an empty argument.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackInfo = "";

        // Create a text representation of the title, artist, album and year
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if ((title != null) && (title.length() > 0)) {
                // Build the basic title string
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                // A part counts as present only when it is non-null and non-empty, and these three
                // flags choose which separators are written.
                boolean hasArtist = !((artist == null) || (artist.length() <= 0));
                boolean hasAlbum = !((album == null) || (album.length() <= 0));
                boolean hasYear = !((year == null) || (year.length() <= 0));

                // Add the artist, album, and year information in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    // trackInfo holds the parenthesised part; title takes it over once the closing
                    // parenthesis is added.
                    trackInfo = title + " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", " + album;
                        }
                        // The year follows the artist whether or not an album came between them,
                        // e.g. "Song (A, 1999)".
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackInfo += year;
                    }
                    title = trackInfo + ")";
                }

                // Append the stream URI
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.getUri();
                }
                
                trackInfo = title;
            }
            else {
                // Without a title, a non-empty URI becomes the whole track text; otherwise the
                // text stays empty.
                String uri = audioItem.getUri();
                if ((uri != null) && (uri.length() > 0)) {
                    trackInfo = audioItem.getUri();
                }
            }
        }
        // The chosen text fills the listening_to format string, so callers always receive that
        // wrapper.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid and that the item isn't a live stream. For ringtones only, it also checks
     * that the device has a phone. The first failed check shows its own toast. When all checks
     * pass, SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type, and it reports back through the broadcasts that SetRingtoneReceiver
     * listens for.
     */
    private void setAsSound(int position, int type) {
        String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                // Get the track to set as the ringtone
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    // Prohibit tracks that are streams
                    if (audioItem.getSource().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Check if this is being set as the ringtone and prohibit it if this is a
                        // device with no telephony module
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone, so only a
                        // PHONE_TYPE_NONE device is refused a ringtone; notification and alarm
                        // sounds are allowed either way.
                        boolean hasPhone = true;
                        if (telephonyManager != null) {
                            hasPhone = (telephonyManager.getPhoneType()
                                    != TelephonyManager.PHONE_TYPE_NONE);
                        }
                        if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // Launch the service to set the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra(
                                    "com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra(
                                    "com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings for the failure toasts. Any other
     * type throws IllegalArgumentException, and in setAsSound that happens before the toast can
     * show.
     */
    private String ringtoneTypeName(int type) {
        String ringtoneName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                ringtoneName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringtoneName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                ringtoneName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneName;
    }

    /**
     * Initiates loading the playlist specified for this module.
     * 
     * @param maxAgeInMillisecs the maximum age allowed for the previously saved playlist
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        // The request names the same JSON file as the save and expand requests. The answer arrives
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the playlist receiver expands
        // the playlist on the latter.
        Intent intent = new Intent(
                "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.LOAD",
                null, this, Radio56213_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
                "Radio56213_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Populates the list view with the current playlist.
     * 
     * @param listView the list view to populate
     */
    void populateList(ListView listView) {
        if (listView != null) {
            // The first call creates the adapter. Later calls, such as after a load or expansion
            // replaced the playlist, only hand the new playlist to the existing adapter.
            if (getListAdapter() == null) {
                // Initial entry populating the list with the current streams
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_radio56213);
                setListAdapter(adapter);
            }
            else {
                // The playlist has changed, so update the adapter with it
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previously saved scroll position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // Restores what savePosition stored: the first visible row and its top offset in
                // pixels, both 0 when nothing was saved.
                int initialIndex = preferences.getInt("listIndex", 0);
                int initialTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(initialIndex, initialTop);
            }
        }
    }

    // Returns true if the audio file for the URI is present in the cache
    boolean isCached(String uri) {
        // True only when the cache service is connected, the URI is non-empty and a file exists at
        // the path the service gives for it; a disconnected service reads as not cached.
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
    boolean isTrackInUse(String key) {
        // Compares the key with the URI of the service's current item, so a missing service or no
        // current item means the track is not in use.
        AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
        return item != null && item.getUri().equals(key);
    }

    /** The cache service was lost: the screen drops its reference to it. */
    void resetCacheState() {
        cacheService = null;
    }

    // Matches the current track of the given playlist to the service's and hands it to the service
    void syncServicePlaylist(Playlist newPlaylist) {
        // Without both a service and a new playlist, nothing happens. A service with no playlist
        // of its own simply receives the new one, with no index or state copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // An identical service playlist needs no index work, so only the playback state is
                // copied before the playlist is handed over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // Leave the service alone if it is playing another playlist
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist that doesn't match the new one belongs to other
                        // content; returning here leaves the service and its playlist untouched.
                        return;
                    }
                    // The service's current index is trusted only when it points at the item the
                    // service is actually on. Otherwise that item is searched for in the new
                    // playlist, first as an item and then by URI. Example: the service is on the
                    // item with URI X, its index is -1, and X sits at position 4 in the new
                    // playlist, so the new playlist's current index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.isSameItem(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentAudioItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's current PlaybackState onto the new playlist, whichever
                // branch above ran.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            // refreshPlaylist follows setPlaylist here, as it does everywhere this screen gives
            // the service a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    final PlaylistMode getPlaylistMode() {
        // Mode is taken from the playlist, then the service, and is SEQUENTIAL otherwise.
        PlaylistMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the screen's playlist and to the service's, so the two agree even when
     * they are different objects. The mode's name is then stored under PLAYLIST_MODE in the shared
     * AudioActivity preferences file. commit writes synchronously before the toast; a null or
     * empty text, as the options menu passes, shows no toast.
     */
    private void setPlaylistMode(PlaylistMode newMode, String notificationText) {
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(newMode);
        }

        // Save the playlist mode now that we've changed it
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the playlist mode
                String text = newMode.name();
                editor.putString("PLAYLIST_MODE", text);

                // Save these settings
                editor.commit();
            }
        }

        // Display a toast describing the new state
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }        
    }

    /**
     * Sends the current playlist object with the SAVE action and the shared file name, even when
     * the playlist is null. The playlist receiver does nothing on the resulting PLAYLIST_SAVED
     * broadcast.
     */
    final void savePlaylist() {
        // Request that the playlist be saved
        Intent intent = new Intent(
                "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.SAVE",
                null, this, Radio56213_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
                "Radio56213_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Expands the playlist specified for this module.
     */
    final void expandPlaylist() {
        // Build the expansion request intent
        Intent intent = new Intent(
                "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.action.EXPAND",
                null, this, Radio56213_PlaylistManager.class);

        // Build the default playlist
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Radio56213/radio_playlist_336264_283381_56213")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName()).build();

        // Launch the playlist expansion if we built the default playlist
        if (newPlaylist != null) {
            // Add the playlist to expand
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST",
                    newPlaylist);

            // Add the arrays that specify the audio tracks and how to load them.
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio56213_track_files);
            // The four arrays are passed by resource id; they are the same arrays onCreate uses to
            // build the playlist directly when it isn't expandable.
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56213_track_titles);
            intent.putExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56213_track_descriptions);
            intent.putExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56213_track_types);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME",
                    "Radio56213_playlist.json");

            // Write the file after expansion
            intent.putExtra(
                    "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            // The spinner marks the expansion as running; the PLAYLIST_EXPANDED broadcast or an
            // ERROR_EXPANDING status later hides it.
            startService(intent);
            showRefreshProgress();
        }
        else {
            // Notify the user that playlist expansion failed
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // With no default playlist, the list is still filled from the current playlist, which
            // may be null.
            populateList(getListView());
        }
    }

    /**
     * Plays the track at the specified index.
     * 
     * @param trackIndex index of the track to play
     */
    private void playTrack(int trackIndex) {
        // Make this track the current one
        if (playlist != null) {
            // The index is set on the screen's playlist first, so the service receives the
            // playlist with that track already current.
            playlist.setCurrentIndex(trackIndex);
        }

        // Launch the service to start playing the track
        AudioItem audioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        // Without an item or a service, nothing is started, although the playlist index above has
        // already moved.
        if (audioItem != null) {
            if (audioService != null) {
                // Set the playlist on the service
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Auto play is turned off, and the play intent names the exact track index
                // instead.
                audioService.setAutoPlay(false);

                // Intent to start playing the specified track
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackIndex);

                // Launch the track
                startService(intent);

                // The track title must be re-acquired
                trackTitleView = null;
                
                // Go bind to the service if it's not currently bound
                if (!serviceBound) {
                    // The bind reuses the play intent. bindRequested keeps onStart from binding
                    // again before the connection completes.
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Update the play time and update button states
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Runs only while the service holds this screen's playlist. For an active service it restores
     * a released title, shows the position and, while playing, posts progressUpdater one second
     * later on the time view; an inactive service resets the time. The buttons are set last from
     * isPlaying.
     */
    final void refreshPlaybackState() {
        // We only refresh the play state if there is a playlist playing
        if ((audioService != null) && (isPlaylistPlaying())) {
            // Update the current track info
            if (audioService.isActive()) {
                // Restore the track title if its view was released
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the position
                int seekPositionMillisecs = audioService.getPosition();
                // A position of -1 shows "0:00"; any other value is formatted by
                // DurationFormat.formatMillis.
                if (seekPositionMillisecs != -1) {
                    setTimeText(DurationFormat.formatMillis(seekPositionMillisecs));
                }
                else {
                    setTimeText("0:00");
                }

                // Schedule the next position update
                if (audioService.isPlaying()) {
                    if (timeCurrent != null) {
                        // Posting needs the time view; if setTimeText couldn't find it, no further
                        // update is scheduled from here.
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                // Reset the time if playback was stopped
                setTimeText("0:00");
            }

            // Update buttons
            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    /**
     * Finds the time view on first use and silently skips the text if the layout has no such view.
     */
    void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Only checks that the service's playlist matches the screen's, not that audio is sounding, so
     * a paused or stopped matching playlist also counts. It is false whenever the service or the
     * playlist is null.
     */
    final boolean isPlaylistPlaying() {
        boolean isPlaying = false;
        Playlist servicePlaylist = null;
        if ((audioService != null) && (playlist != null)) {
            servicePlaylist = audioService.getPlaylist();
            isPlaying = playlist.matches(servicePlaylist);
        }
        return isPlaying;
    }

    /**
     * Ignores null or empty text. The single toast is created on first use and reused, so repeated
     * changes update one message.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Builds the sharing intent, with the currently playing track or the track that was last played
     * if nothing is playing.
     * <p>
     * The format of the text shared is "Listening to: [track name]".
     * 
     * @return an Intent that can be used for sharing on this platform
     */
    private Intent buildShareIntent() {
        // Get the current track name if one is playing
        String trackText = "";
        // An active service supplies the live title, skipped when it is the no-track string, plus
        // the URI if the item allows sharing it; otherwise the playlist's current item is
        // described by buildTrackText.
        if ((audioService != null) && (audioService.isActive())) {
            // Include the track title if one is set
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0)
                    && (!title.equals(getString(R.string.no_track)))) {
                trackText = getString(R.string.listening_to, title);
            }

            // Append the stream URI
            AudioItem audioItem = audioService.getCurrentItem();
            if ((audioItem != null) && (audioItem.shouldShareUri())) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += audioItem.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            trackText = buildTrackText(playlist.getCurrentItem());
        }
        // When no text was found, the app's title for the current theme is shared in the
        // listening_to format.
        if (trackText.length() == 0) {
            String appName = ThemeHelper.getAppTitle(this, themeIndex);
            trackText = getString(R.string.listening_to, appName);
        }

        // Create the action intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackText);

        return intent;
    }

    /**
     * With the refresh item present, the spinner replaces its icon at once and nothing is left
     * pending. Without the item, the request is remembered in progressShowing for
     * onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressShowing = false;
        }
        else {
            progressShowing = true;
        }
    }

    /**
     * Always clears the pending flag, so a later menu creation won't restart the spinner.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressShowing = false;
    }

    /**
     * Called when the service is found paused on this playlist after binding: the time blinks, as
     * after a playlist load in the same state.
     */
    void resume() {
        if (seekUpdater != null) {
            seekUpdater.startBlinking();
        }
    }

    /**
     * The track info lookup is over: its task and item are dropped, as when an asset can't be
     * opened.
     */
    void clearTrackInfoTask() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * A newly filled track info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Stops the time blink and leaves the time shown, as the receivers do outside Paused.
     */
    void stopTimeToggler() {
        // Blinking is stopped only when the time view is known, and the view is then forced
        // visible.
        if (seekUpdater != null) {
            if (timeCurrent != null) {
                seekUpdater.stopBlinking();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Play and pause are exclusive: play is gone and pause visible only when forcePlaying is true
     * and this screen's playlist is the service's. Example: a Paused broadcast passes false, so
     * play shows even though the playlist still matches.
     */
    void updatePlayButtons(boolean forcePlaying) {
        // Show the pause button only while this playlist is playing
        boolean playing = forcePlaying && isPlaylistPlaying();

        // Update the play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * receivers' no-track checks still see it.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // SessionTracker is told about the back press before the superclass handles it.
        SessionTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Hands the service the screen's playlist and asks it to play the playlist's
                // current index, or 0 without a playlist, with the same player type 3 that onStart
                // binds with.
                case R.id.play: {
                    if (audioService != null) {
                        // Set the playlist on the audio service
                        audioService.setPlaylist(playlist);
                        audioService.refreshPlaylist();

                        // Have the service play the current track
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        // A current index of -1 is sent unchanged in the TRACK_INDEX extra.
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
                                trackIndex);
                        intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
                        startService(intent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        // Create an intent to have the service pause playback
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        // Create an intent to have the service stop playback
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // When the service holds this playlist, the service changes track. Otherwise only
                // the screen's current index moves and the list redraws, so the next Play starts
                // from there.
                case R.id.prev: {
                    boolean isPlaying = isPlaylistPlaying();
                    if (isPlaying) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    boolean isPlaying = isPlaylistPlaying();
                    if (isPlaying) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        // The local move is tagged MANUAL, as a user action and not the end of a
                        // track.
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                case R.id.indicator_shuffle_box: {
                    PlaylistMode mode = getPlaylistMode();
                    if (mode == PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                    }
                    else {
                        setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                    }
                    break;
                }
                case R.id.indicator_repeat_box: {
                    // The current repeat mode is the one last saved, and each tap moves to the
                    // next one.
                    RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences(
                            "com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE)
                            .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                    // setRepeatMode stores the new name, so the next tap reads it back. A stored
                    // text that isn't a RepeatMode name makes valueOf throw before this switch
                    // runs.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    // Builds the context menu items and title
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info comes from the list view registered in onCreate, which is why the cast to
        // AdapterContextMenuInfo holds.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        // listOffset turns the adapter row into a playlist index. The items themselves carry the
        // raw row as their id, and onContextItemSelected adds the offset again.
        int position = adapterMenuInfo.position + listOffset;
        // The group id tells onContextItemSelected which action was chosen: 1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info. Nothing is added for an invalid index or a
        // missing playlist.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                // Get the selected item
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Set the title for the context menu
                    menu.setHeaderTitle(audioItem.getTitle());

                    // Add the menu option to get track info
                    menu.add(6, adapterMenuInfo.position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add the set as ringtone menu item unless configuration prohibits it
                if (ringtoneAllowed) {
                    menu.add(1, adapterMenuInfo.position, 0,
                            R.string.audio_context_menu_ringtone);
                }

                // Add the set as notification sound menu item unless configuration prohibits
                // it
                if (notificationAllowed) {
                    menu.add(2, adapterMenuInfo.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                // Add the set as alarm sound menu item unless configuration prohibits it
                if (alarmAllowed) {
                    menu.add(3, adapterMenuInfo.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                // Add the share option menu item
                if (shareAllowed) {
                    menu.add(4, adapterMenuInfo.position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds a dialog for each known id, and unknown ids go to the superclass. The track info
     * dialog's OK and cancel listeners and the progress dialog's cancel listener are each given
     * this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG: {
                dialog = DialogFactory.create(this);
                break;
            }
            case TRACK_INFO_DIALOG: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new LoadingDismissClickListener56213(this));
                dialogBuilder.setOnCancelListener(new StopLoadingOnCancel56213(this));
                dialog = dialogBuilder.create();
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new CancelTaskOnCancelListener56213(this));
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
     * Reverses the encoding from onCreateContextMenu: the item id is the row and the group id is
     * the action. Every listed group reports the item handled even when its flag or service is
     * missing, so only other groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean itemHandled = false;
        int index = menuItem.getItemId();
        // An item id of -1 skips every action. Otherwise, for example, row 3 with a listOffset of
        // 0 acts on playlist index 3.
        if (index != -1) {
            // Manipulate the selected item
            int executeIndex = listOffset + index;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    // Set the selected track as the ringtone
                    if (ringtoneAllowed) {
                        setAsSound(executeIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    itemHandled = true;
                    break;
                }
                case 2: {
                    // Set the selected track as the notification sound
                    if (notificationAllowed) {
                        setAsSound(executeIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    itemHandled = true;
                    break;
                }
                case 3: {
                    // Set the selected track as the alarm sound
                    if (alarmAllowed) {
                        setAsSound(executeIndex, RingtoneManager.TYPE_ALARM);
                    }
                    itemHandled = true;
                    break;
                }
                case 4: {
                    // Share this track
                    if (shareAllowed) {
                        // Build the text to share
                        Intent intent = null;
                        if (playlist != null) {                        
                            AudioItem audioItem = playlist.getItem(executeIndex);
                            if (audioItem != null) {
                                String trackText = buildTrackText(audioItem);
                                if (trackText.length() == 0) {
                                    String appName = ThemeHelper.getAppTitle(this, themeIndex);
                                    trackText = getString(R.string.listening_to, appName);
                                }
                    
                                // Create the action intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }

                        // Share using the intent we built
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 6: {
                    // Get the selected audio element on which to act
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(executeIndex);
                    }

                    // Show the track info progress dialog for this element
                    if (audioItem != null) {
                        audioItem.getSource().isLiveStream();
                        // Only the item is stored here; preparing GET_TRACK_INFO_DIALOG picks it
                        // up and starts the lookup.
                        trackInfoItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                    itemHandled = true;
                    break;
                }
                case 11: {
                    // Download this audio file and play it after downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(executeIndex);
                        // Only cacheable items that aren't live streams are downloaded. A
                        // connected cache service starts the download directly; otherwise the
                        // DOWNLOAD intent starts the service with the URI and AUTOPLAY set to
                        // true.
                        if ((audioItem != null) && (audioItem.isCacheable())
                                && (!audioItem.getSource().isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                // Have the cache service download the file when it starts
                                Intent intent = new Intent(
                                        "com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 12: {
                    // Download this audio file without playing it after downloading
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(executeIndex);
                        // Same as the previous group, but AUTOPLAY is false and the direct call's
                        // last argument is false.
                        if (audioItem != null) {
                            if ((audioItem.isCacheable()) && (!audioItem.getSource().isLiveStream())) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.getUri(), false, false);
                                }
                                else {
                                    // Have the cache service download the file when it starts
                                    Intent intent = new Intent(
                                            "com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD",
                                            null, this, AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev283381.app336264.extra.FROM_URI",
                                            audioItem.getUri());
                                    intent.putExtra(
                                            "com.mivorio.dev283381.app336264.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 13: {
                    // Cancel downloading this audio file
                    if (playlist != null) {
                        // Cancelling needs a connected cache service; without one the request is
                        // dropped.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(executeIndex);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.getUri());
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                }
                // Both groups play the chosen track through playTrack.
                case 14:
                case 15: {
                    // Play the selected track
                    playTrack(executeIndex);
                    itemHandled = true;
                    break;
                }
                case 16: {
                    // Pause the selected track if it is the current track
                    if (audioService != null) {
                        // Pause applies only when the service holds this playlist and the chosen
                        // row is its current track.
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.matches(audioService.getPlaylist());
                            isCurrent = isCurrent && playlist.isCurrentIndex(executeIndex);
                        }
                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            // Have the service pause the current track
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 17: {
                    // Stop the selected track if it is the current track
                    if (audioService != null) {
                        boolean isCurrent = false;
                        if (playlist != null) {
                            isCurrent = playlist.matches(audioService.getPlaylist());
                            isCurrent = isCurrent && playlist.isCurrentIndex(executeIndex);
                        }
                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);

                            // Stop the current track
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 18: {
                    // Reset the cached position of the selected track
                    if ((audioService != null) && (playlist != null)) {
                        boolean changedCache;
                        boolean isCurrent = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(executeIndex);
                        // For the current track, playback is stopped before the saved progress is
                        // reset to 0. changedCache is set even without a cache service, so the
                        // list still redraws after the stop.
                        if (isCurrent) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(executeIndex), 0);
                            }
                            changedCache = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(executeIndex), 0);
                            changedCache = true;
                        }
                        else {
                            changedCache = false;
                        }

                        // Update the adapter if the cache changed
                        if (changedCache) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                }
                case 19: {
                    // Delete the file from the cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(executeIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Delete goes to the connected cache service, or else starts that
                                // service with a DELETE intent carrying the URI.
                                cacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                // Delete the file after the service starts
                                Intent intent = new Intent(
                                        "com.mivorio.dev283381.app336264.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    itemHandled = true;
                    break;
                }
            }
        }
        // Only actions this switch did not handle reach the superclass.
        if (!itemHandled) {
            itemHandled = super.onContextItemSelected(menuItem);
        }
        return itemHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Show the stream controls
        ViewStub controlStub =
                (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            // The stub is replaced by the radio controls layout; View.NO_ID leaves the inflated
            // root with the id its layout gives it.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Listen for clicks on the play buttons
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

        // Set up the theme
        if (themeIndex == -1) {
            // -1 marks the theme as not yet chosen, so the theme colour is read only once per
            // instance.
            themeIndex = ThemeHelper.getThemeColor(this);
        }

        // Set up the action bar for this class
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeIndex);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Set up the background frosting color
        View listFrosting = findViewById(R.id.background_frosting);
        if (listFrosting != null) {
            listFrosting.setBackgroundColor(0x7f333333);
        }

        // Restore the saved state
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored; a restored track info item marks a lookup that
        // was still under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem =
                    (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the current track title text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle puts the saved title back into the view straight away and keeps
                // statusText set.
                setTrackTitle(statusText);
            }

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set up the playlist
        if (!Radio56213_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if we expect to use an expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio56213_track_types,
                    R.array.Radio56213_track_files);

            // Load the previous playlist if one is expandable
            if (playlistExpandable) {
                // Display the refresh item
                refreshNeeded = true;

                // Use the saved playlist if no track info has been requested
                long maxAgeInMillisecs = 0;
                // Example: with no track info dialog shown or pending, the load accepts a saved
                // playlist up to 86400000 ms (24 hours) old; otherwise the maximum age stays 0.
                if ((!showingTrackInfo) && (!restoringTrackInfo)) {
                    maxAgeInMillisecs = 86400000L;
                }

                // Launch the load of the previously expanded playlist
                loadPlaylist(maxAgeInMillisecs);
            }
            else {
                // Build the playlist from the track arrays
                playlist = new PlaylistBuilder(this)
                        .setName("Radio56213/radio_playlist_336264_283381_56213")
                        .addTracks(this, R.array.Radio56213_track_files,
                                R.array.Radio56213_track_titles,
                                R.array.Radio56213_track_descriptions,
                                R.array.Radio56213_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName()).build();

                // Populate the list with this playlist
                populateList(listView);
            }
        }
        else {
            // A playlist might be loading now
            if (savedInstanceState == null) {
                // The manager is busy, so nothing new is started. A fresh start recomputes
                // expandability, while a recreated activity keeps the values restored above.
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Radio56213_track_types,
                        R.array.Radio56213_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion gets the spinner, which is only remembered until the menu item
            // exists.
            if (Radio56213_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Add the play module options menu
        MenuInflater sherlockInflater = getSupportMenuInflater();
        sherlockInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Attach the share action provider and set the correct text
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider)shareItem.getActionProvider();
                // The share provider keeps its history in the named file and gets an intent built
                // from the current track at the time the menu is created.
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = buildShareIntent();
                shareActionProvider.setShareIntent(shareIntent);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Add the default options menu
        sherlockInflater.inflate(R.menu.default_options_menu, menu);

        // Display a spinning icon if the playlist is currently expanding
        if (refreshNeeded) {
            // refreshItem is kept for showRefreshProgress and hideRefreshProgress, and a pending
            // progressShowing request is replayed now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                showRefreshProgress();
            }
        }
        else {
            // Without a refresh item, refreshItem is nulled so that later spinner requests are
            // only remembered.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task and dropping the service, the track info item and the album art
        // keeps none of them tied to this activity after destruction.
        SessionTracker.onDestroy(this);
        super.onDestroy();

        AudioService playerToDestroy = audioService;

        // Don't keep the track info item
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;

        // Release our reference to the audio service
        audioService = null;

        // Clear the album art view
        if (albumArt != null) {
            albumArt.setImageDrawable(null);
            albumArt.setBackgroundDrawable(null);
            albumArt = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Play the clicked track
        int trackIndex = listOffset + position;
        // Example: a tap on row 2 with a listOffset of 0 plays index 2; a negative index is
        // ignored, but the superclass is still called.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Create an intent to have the service stop playback
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                menuHandled = true;
                break;
            }
            // Saving the scroll position first lets populateList restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                // Save the list position before we change the content
                savePosition();

                // Reload the playlist
                expandPlaylist();
                menuHandled = true;
                break;
            }
            case R.id.share: {
                // Build the intent to share the current track text and launch it
                intent = buildShareIntent();
                startActivity(intent);
                menuHandled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // Set the playlist to shuffle mode
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                // Set the playlist to sequential playback
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            // The repeat entries act only when there is a playlist; without one, they fall through
            // to the theme helper and the superclass.
            case R.id.repeat_mode_off: {
                // Turn repeating off
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    menuHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                // Set the playlist to repeat the current track
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                // Set the playlist to repeat the entire playlist
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService currentService = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;
            }
        }
        if (!menuHandled) {
            // Items not handled above are offered to ThemeHelper first and then to the superclass.
            menuHandled = ThemeHelper.handleMenuItem(this, item);
        }
        if (!menuHandled) {
            menuHandled = super.onOptionsItemSelected(item);
        }
        return menuHandled;
    }

    @Override
    protected void onPause() {
        SessionTracker.pauseSession();
        SessionTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so a later populateList can restore it.
        savePosition();
        // Cleared on each pause; onRetainNonConfigurationInstance sets it again when the activity
        // is kept across a configuration change.
        configChanging = false;
    }

    /**
     * Runs each time a dialog is shown: TRACK_INFO_DIALOG is filled from the stored track info
     * fields, and GET_TRACK_INFO_DIALOG starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Each section (artist, album, year, stream name, description) shows its heading, rule
            // and text only when its string is non-empty and is hidden otherwise; only the title
            // falls back to the track_has_no_title text.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Track info
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastNameHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastNameHeadingLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastNameHeading != null) {
                        shoutcastNameHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastNameHeadingLine != null) {
                        shoutcastNameHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastNameHeading != null) {
                        shoutcastNameHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastNameHeadingLine != null) {
                        shoutcastNameHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descHeadingLine != null) {
                        descHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restoring the scroll is posted to the scroll view's queue instead of
                            // done now, and it is attempted only when there is a description.
                            scrollView.post(new ScrollToPositionRunnable56213(this, scrollView));
                        }
                    }
                }
                else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descHeadingLine != null) {
                        descHeadingLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // Launch the asynchronous metadata loader to get the audio info
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live streams go to ItemLoadTask with the stream callback, assets are read
                // through a file descriptor by AssetLoadTask, and everything else goes by URI to
                // MetadataLoader. Each task is stored in infoTask so that onDestroy can cancel it.
                if (audioItem.getSource().isLiveStream()) {
                    trackInfoItem = audioItem;
                    StreamMetadataCallback56213 callback = new StreamMetadataCallback56213(
                            this, audioItem);
                    ItemLoadTask task = new ItemLoadTask(callback);
                    infoTask = task;
                    task.execute(audioItem.getUri());
                }
                else {
                    // Wrap the calling activity in a callback for the task
                    trackInfoItem = audioItem;
                    TrackInfoCallback56213 callback = new TrackInfoCallback56213(this, audioItem);

                    // Get the track info for this item
                    if (audioItem.isAsset()) {
                        // Asset files are read through a file descriptor
                        AssetLoadTask task = new AssetLoadTask(callback);
                        infoTask = task;
                        try {
                            String trackFile = audioItem.getUri();
                            String audioFolder = playlist != null ? playlist.getFolder() : null;
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3" from the
                            // assets; a null or empty folder opens the URI as it is.
                            if ((audioFolder != null) && (!"".equals(audioFolder))) {
                                trackFile = audioFolder + "/" + trackFile;
                            }
                            AssetFileDescriptor assetFileDescriptor =
                                    getAssets().openFd(trackFile);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            // An asset that can't be opened clears the pending lookup, as
                            // clearTrackInfoTask does, and posts a runnable with the item instead
                            // of starting a task.
                            e.printStackTrace();

                            // Report the failure for this item
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackRunnable56213(this, audioItem));
                            }
                        }
                    }
                    else {
                        MetadataLoader task = new MetadataLoader(callback);
                        infoTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            }
            else if (handler != null) {
                // Notify the user that an error occurred
                handler.post(new TrackInfoErrorRunnable56213(this));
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

        // Only expandable playlists resume manager work: an EXPANDED status expands again, and
        // SAVED reloads the saved playlist with the 86400000 ms maximum age. Any other status
        // starts nothing.
        if (playlistExpandable) {
            SessionTracker.restartSession();

            // Continue whatever playlist processing was left off when this activity was stopped
            PlaylistStatus initialState = Radio56213_PlaylistManager.readStatus(this);

            if (initialState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }

            // Load the playlist that was saved
            else if (initialState == PlaylistStatus.SAVED) {
                long maxAgeInMillisecs = 86400000L;

                // Launch the load of the previously expanded playlist
                loadPlaylist(maxAgeInMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only the list state is read here; every other value in this bundle is read back in
        // onCreate.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore the list position
        if (listState != null) {
            // The list state is applied once and then dropped, so a later resume doesn't jump back
            // to it.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        SessionTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the configuration change before delegating; the retained object itself comes from
        // the superclass.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the list state
        super.onSaveInstanceState(savedInstanceState);
        // listState is saved and also kept in the field, so onResume reapplies it if the activity
        // resumes without being recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        // Store the track info item being shown.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown and its view exists; otherwise
        // none is stored and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView
                        .findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // These keys pair with the reads in onCreate; renaming one side alone loses the value on
        // recreation.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Store if the refresh item should have the progress indicator showing
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressShowing);

        // Store if a refresh action item should be visible
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        // Store if there is an expandable playlist to restore
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current track title text if any
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);
        ThemeHelper.applyTheme(getSupportActionBar(), themeIndex);

        // Bind to the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBound and bindRequested together prevent a second bind when onStart runs again
        // while bound or before the connection completes.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev283381.app336264.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null; onStop
            // unregisters and nulls all three, so each start registers them once.
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                    "com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio56213$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Register the receiver for set ringtone service broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56213$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Initialize the broadcast receiver to get playlist status
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56213.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio56213$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Update controls to reflect the playback state
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable, and is left to the manager when the
        // manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Radio56213_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist unless the playlist manager is working on it
                savePlaylist();
            }
        }

        // Cancel the cache state update task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Allow later binding requests to succeed
        if (serviceBound) {
            // Unbinding clears both flags, so the next onStart binds afresh.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister for broadcasts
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

        // Dropped views are looked up again later; a null trackTitleView also makes
        // refreshPlaybackState rewrite the title from the service, and hideRefreshProgress clears
        // any pending spinner request.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        SessionTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService currentService = audioService;
    }

    /**
     * Stores the first visible row and its top offset in the activity's own preferences, plus the
     * playlist's state name and current index. Example: row 5 first visible, with 20 px scrolled
     * above the list top, stores listIndex 5 and listTop -20; an empty list stores 0 for the
     * offset.
     */
    private void savePosition() {
        // Save the list position
        int listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // Save the modified shared preferences
                editor.commit();
            }
        }
    }

    /**
     * Sets the repeat mode on the playlist and audio service.
     * 
     * @param newMode new repeat mode to use when playing the audio files
     * @param notificationText if this is not null or of zero length, then a toast will show
     *        with this text
     */
    private void setRepeatMode(RepeatMode newMode, String notificationText) {
        // The service and the playlist both get the mode, then its name is stored under
        // REPEAT_MODE, which the repeat toggle in onClick reads back.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }

        // Save the repeat mode now that we've changed it
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Save the repeat mode
                String text = newMode.name();
                editor.putString("REPEAT_MODE", text);

                // Save the changed settings
                editor.commit();
            }
        }

        // Display a toast describing the new state
        if ((notificationText != null) && (notificationText.length() > 0)) {
            showToast(notificationText);
        }
    }
}

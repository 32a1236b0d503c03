/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. onCreate either asks the playlist manager service to load a saved playlist
 * (when the playlist can be expanded) or builds one straight from resource arrays. onStart binds
 * the audio service and registers three broadcast receivers, and onStop unbinds and unregisters
 * them, so results arrive only while the screen is started. The receivers write into
 * package-visible fields such as playlist, seekBar and statusText, which this class's own methods
 * also read. Context-menu groups route a row to playback, caching, ringtone, share or track-info
 * actions, and the track-info dialogs start background tasks that fetch metadata.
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

public class Radio56199 extends SherlockListActivity implements View.OnClickListener {
    private static final int DIALOG_ABOUT_DIALOG = 0;
    /**
     * File name the playlist manager is given for every load, save and expand request from this
     * screen.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio56199_playlist.json";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids read back by onContextItemSelected; the item id carries the row
     * position, so the group alone selects the action.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_INTERNAL_PLAYER = 11;
    private static final int GROUP_EXTERNAL_PLAYER = 12;
    private static final int GROUP_UNCACHE = 13;
    private static final int GROUP_PLAY_LOCAL = 14;
    private static final int GROUP_PLAY_REMOTE = 15;
    private static final int GROUP_PAUSE_LOCAL = 16;
    private static final int GROUP_STOP_LOCAL = 17;
    private static final int GROUP_STOP_AND_UNCACHE = 18;
    private static final int GROUP_DELETE_AUDIOCACHE = 19;
    
    private static final int GROUP_SHARE = 4;
    private View trackInfoView;
    /**
     * Track-info dialog contents, written to the instance-state bundle and read back in onCreate
     * so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY = 0;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; saved under GettingTrackInfo so that onCreate can tell a
     * fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task; onDestroy cancels it.
     */
    TrackInfoTask currentTask;
    Playlist playlist;
    PendingLoader pendingLoader;
    private ImageView albumArtView;
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * -1 means the theme colour has not been read yet; onCreate reads it from ThemeHelper only in
     * that case.
     */
    int themeColor = -1;
    /**
     * Added to a list position to get a playlist index; with its default of 0 the two are the
     * same.
     */
    private int listOffset;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    AudioService audioService;
    AudioCacheService audioCacheService;
    /**
     * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
     * cleared.
     */
    private Parcelable listState;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop.
     */
    private Radio56199CacheStateTask pendingTask;
    private boolean playlistExpandable;
    /**
     * Context-menu switches: only sharing starts enabled, while shareAvailable separately decides
     * whether the action-bar share provider is set up.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAvailable = false;

    /**
     * Last text given to setTrackTitle; it is saved across recreation, and the receivers compare
     * it with the no-track placeholder.
     */
    String statusText;
    boolean blinkVisible = false;

    private Radio56199$AudioServiceReceiver audioServiceReceiver;
    private Radio56199$SetRingtoneReceiver ringtoneReceiver;
    private Radio56199$PlaylistManagerReceiver playlistManagerReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView titleView;
    /**
     * A single toast is reused, so a new message replaces the text of the one already shown
     * instead of queueing behind it.
     */
    private Toast toast = null;
    private boolean ringtoneAllowed = false;
    boolean audioReady;
    /**
     * onStop unbinds only when serviceBound is true, then clears both flags so the next onStart
     * binds again; serviceBindRequested stops onStart from binding a second time while a bind is
     * pending.
     */
    boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Handler created on the main thread, used by onPrepareDialog to post the show-info and error
     * tasks.
     */
    private final Handler handler = new Handler();
    private ServiceConnection audioConnection = new AudioServiceConnectionOne(this);
    private ServiceConnection unusedConnection = new CacheServiceConnectionOne(this);
    /**
     * Ticker running BlinkRunnableOne; the receivers start it for Paused and stop it for the other
     * states.
     */
    ProgressTicker progressController = new ProgressTicker(new BlinkRunnableOne(this));
    /**
     * Posted one second later by updateNowPlaying while the service is playing.
     */
    Runnable positionUpdater = new ProgressUpdaterOne(this);

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The controls come from a ViewStub, so it is inflated before the buttons are looked up;
        // setInflatedId(-1), which is View.NO_ID, keeps the ids from the controls layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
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

        // Read only once; a value already set is kept.
        if (themeColor == -1) {
            themeColor = ThemeHelper.getThemeColor(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, themeColor);
        }

        boolean showTrackInfo = false;
        final ListView listView = getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }

        // Restoring from the bundle: a pending info fetch sets showTrackInfo, which changes the
        // max age passed to the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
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
                // Puts the restored title back on screen and keeps it in statusText.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // When the manager is not already loading, the choice is made here: expandable playlists
        // are loaded from the saved file, and the others are built in memory from resource arrays.
        if (!Radio56199_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56199_track_types, R.array.Radio56199_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is one day (24 × 60 × 60 × 1000 = 86400000 ms) normally, and 0 while
                // track info is showing or being fetched.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else {
                // Built directly with repeat OFF and getPlaylistMode, which gives SEQUENTIAL here
                // because neither a playlist nor a service exists yet.
                playlist = new PlaylistBuilder(this).setName("Radio56199/radio_playlist_336264_283381_56199").addTracks(this, R.array.Radio56199_track_files, R.array.Radio56199_track_titles, R.array.Radio56199_track_descriptions, R.array.Radio56199_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                setupList(listView);
            }
        }
        else {
            // A load is already running and its broadcast will deliver the playlist; only a fresh
            // start recomputes the flags, and the spinner is shown if an expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio56199_track_types, R.array.Radio56199_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio56199_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and reusing it
     * afterwards, then scrolls to the spot savePosition stored, or to row 0 at offset 0 if nothing
     * was stored.
     */
    void setupList(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56199));
            }
            else {
                final PlaylistAdapter adapter = ((PlaylistAdapter)getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleIndex = prefs.getInt("listIndex", 0);
                int firstVisibleTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(firstVisibleIndex, firstVisibleTop);
            }
        }
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, stores it as
     * PLAYLIST_MODE in the shared AudioActivity preferences and toasts only for non-empty text;
     * the menu paths pass null and stay silent.
     */
    private void setPlaylistMode(PlaylistMode newMode, String toastText) {
        if (playlist != null) {
            playlist.setPlaylistMode(newMode);
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.setPlaylistMode(newMode);
        }
        
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for repeat mode, but the service gets the mode directly; the stored REPEAT_MODE
     * is the value the repeat toggle in onClick reads back.
     */
    private void setRepeatMode(RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showToast(String message) {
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
     * Pause is shown and play hidden only when isPlaying is true and the service holds this
     * screen's playlist; in every other case play is shown, so exactly one of the two is visible
     * when both exist.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean isActivePlaylist = false;
        if (isPlaying && isPlayingPlaylist()) {
            isActivePlaylist = true;
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActivePlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActivePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's playlist to the service first, then starts the play
                    // action at the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // isPlayingPlaylist being true guarantees that audioService is non-null here;
                // otherwise only the local playlist cursor moves and the list redraws, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                }
                else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, starting
                // from the value setRepeatMode stored (OFF if none); a stored name that is not a
                // RepeatMode makes valueOf throw.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
        case DIALOG_ABOUT_DIALOG:
            result = DialogFactory.create(this);
            break;

        case DIALOG_TRACK_INFO:
            final LayoutInflater dialogInflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new Radio56199ResetOnClick(this))
            .setOnCancelListener(new Radio56199ResetOnCancel(this))
            .create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            // The progress dialog only waits; onPrepareDialog starts the fetch, and cancelling the
            // dialog goes to Radio56199CancelLoadOnCancel.
            final ProgressDialog progress = new ProgressDialog(this);
            result = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new Radio56199CancelLoadOnCancel(this));
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    protected void onListItemClick(final android.widget.ListView l, final View v, final int position, final long id) {
        // A negative index could only come from a negative offset and is ignored.
        final int listIndex = position + listOffset;
        if (listIndex >= 0) {
            playTrack(listIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Selects the row in the playlist, hands the playlist to the service with autoplay off and
     * starts the play action for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read from the adapter at the same index; a null item or a missing service
        // means nothing starts.
        final AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
            final Intent startPlayingIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startPlayingIntent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
            startService(startPlayingIntent);
            // Clearing titleView makes updateNowPlaying rewrite the title, because it writes only
            // when the view reference is null.
            titleView = null;
            // Binding here covers a tap made before a bind has finished; once bound, the display
            // is updated at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startPlayingIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result = true;
        // The item id is the row position set in onCreateContextMenu; an id of -1 goes straight to
        // the superclass.
        final int listIndex = item.getItemId();
        if (listIndex != -1) {
            final int actualIndex = listIndex + listOffset;
            switch(item.getGroupId()) {
                // Each sound-type group acts only if its flag is set, which is checked here as
                // well as when the menu is built.
                case GROUP_RINGTONE: {
                    if (ringtoneAllowed) {
                        setRingtone(actualIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case GROUP_NOTIFICATION: {
                    if (notificationAllowed) {
                        setRingtone(actualIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case GROUP_ALARM: {
                    if (alarmAllowed) {
                        setRingtone(actualIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case GROUP_SHARE: {
                    // Shares the text from getTrackLabel, using the app title as the fallback when
                    // that text is empty.
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(actualIndex);
                            if (audioItem != null) {
                                String shareName = getTrackLabel(audioItem);
                                if (shareName.length() == 0) {
                                    final String appName = ThemeHelper.getAppTitle(this, themeColor);
                                    shareName = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareName);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the actual fetch.
                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            audioItem.getSource().isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Both play groups start playback the same way through playTrack.
                case GROUP_PLAY_REMOTE: {
                    playTrack(actualIndex);
                    break;
                }
                case GROUP_PLAY_LOCAL: {
                    playTrack(actualIndex);
                    break;
                }
                // Pause and stop act only when the service is on this list and the row is its
                // current track; any other row is ignored.
                case GROUP_PAUSE_LOCAL: {
                    if (audioService != null && playlist != null) {
                        final boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                        if (activePlaylist && playlist.isCurrentIndex(actualIndex)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case GROUP_STOP_LOCAL: {
                    if (audioService != null && playlist != null) {
                        final boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                        if (activePlaylist && playlist.isCurrentIndex(actualIndex)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // For the current track this stops playback directly and resets its cache progress
                // to 0; for any other row it only resets the progress, which needs the cache
                // service.
                case GROUP_STOP_AND_UNCACHE: {
                    if (audioService != null && playlist != null) {
                        final boolean activePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean updateList = false;
                        if (activePlaylist && playlist.isCurrentIndex(actualIndex)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(actualIndex), 0);
                            }
                            updateList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(actualIndex), 0);
                            updateList = true;
                        }

                        if (updateList) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound cache service, or sends a DELETE
                // intent to AudioCacheService when none is bound.
                case GROUP_DELETE_AUDIOCACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.getUri());
                            }
                            else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Only cacheable items that are not live streams are downloaded; the third
                // argument and the AUTOPLAY extra are true here and false for the external-player
                // group.
                case GROUP_INTERNAL_PLAYER: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, true);
                                }
                                else {
                                    final Intent internalIntent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    internalIntent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
                                    internalIntent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
                                    startService(internalIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case GROUP_EXTERNAL_PLAYER: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.getSource().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.getUri(), false, false);
                                }
                                else {
                                    final Intent internalIntent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                    internalIntent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", audioItem.getUri());
                                    internalIntent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
                                    startService(internalIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs a bound cache service; without one nothing happens.
                case GROUP_UNCACHE: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(actualIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * The checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio when the type is TYPE_RINGTONE; each failure shows its own toast.
     * On success the item, the playlist folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.getSource().isLiveStream()) {
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A device reporting PHONE_TYPE_NONE can still set notification and alarm
                        // sounds.
                        boolean hasPhone = manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (hasPhone || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            serviceIntent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String typeName = getRingtoneTypeName(type);
                        String toast = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeName = getRingtoneTypeName(type);
            String toast = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
     * setRingtone is given.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION: {
            name = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            name = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return name;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every item added here uses the row position as its id, which onContextItemSelected turns
        // back into a playlist index; rows outside the playlist get no items.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        final int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.getTitle());
                    // Track info is offered only when the row has an item.
                    menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    menu.add(GROUP_RINGTONE, info.position, 0,  R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels the metadata task and drops the service and album-art references; unbinding and
        // unregistering the receivers already happen in onStop.
        SessionTracker.onDestroy(this);
        super.onDestroy();
        
        AudioService service = this.audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Two menu resources are inflated into the same Menu; the share item gets a
        // ShareActionProvider only when shareAvailable is set and is removed otherwise.
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider p = (ShareActionProvider)shareItem.getActionProvider();
                p.setShareHistoryFileName("share_history.xml");
                final Intent shareIntent = buildShareIntent();
                p.setShareIntent(shareIntent);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean result = false;
        boolean handled = false;
        boolean shuffleSet = false;
        boolean repeatSet = false;
        // A case that sets result to true ends handling; for shuffle, and for repeat with no
        // playlist, result stays false, so ThemeHelper and then the superclass also see the item.
        switch(item.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so setupList can restore it when the
                // PLAYLIST_EXPANDED broadcast rebuilds the list.
                savePosition();
                expandPlaylist();
                result = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                result = shuffleSet;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                result = shuffleSet;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                else {
                    result = repeatSet;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else {
                    result = repeatSet;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else {
                    result = repeatSet;
                }
                break;
            }
            case R.id.share: {
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            default: {
                break;
            }
        }

        // Short-circuit order: ThemeHelper is asked only when no case handled the item, and the
        // superclass only when ThemeHelper declines.
        if (result || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        }
        return handled;
    }

    /**
     * With an active service, the text is the listening_to phrase around the now-playing text
     * (skipped when empty or the placeholder), plus the current item's URI when it allows sharing.
     * For example, text X with a shareable URI gives the phrase for X, then a space and the URI.
     * Without an active service, the label of the playlist's current track is used.
     */
    private Intent buildShareIntent() {
        String shareName = "";
        if (audioService != null && audioService.isActive()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null
                    && trackName.length() > 0
                    && !trackName.equals(getString(R.string.no_track))) {
                shareName = getString(R.string.listening_to, trackName);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (shareName.length() > 0) {
                    shareName += " ";
                }
                shareName += currentItem.getUri();
            }
        }
        else if (playlist != null) {
            final int index = playlist.getCurrentIndex();
            if (index != -1) {
                shareName = getTrackLabel(playlist.getCurrentItem());
            }
        }
        // An empty result falls back to the listening_to phrase with the app title.
        if (shareName.length() == 0) {
            final String appName = ThemeHelper.getAppTitle(this, themeColor);
            shareName = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareName);
        return shareIntent;
    }

    /**
     * If the menu item is not there yet, the request is kept in progressWhenReady and carried out
     * in onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also drops any spinner request that is still waiting for the menu.
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is on this playlist; the buttons always follow isPlaying.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                // The title is rewritten only when titleView is null, that is after playTrack or
                // onStop cleared it or before the first lookup.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int duration = audioService.getPosition();
                // A position of -1 shows as 0:00.
                if (duration != -1) {
                    setTimeText(DurationFormat.formatMillis(duration));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Posted only while playing, so a paused or stopped service leaves the
                        // time text fixed.
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            final boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Asks the manager service to write the current playlist to PLAYLIST_FILE_NAME.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.SAVE", null, this, Radio56199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * The receiver handles the answers: PLAYLIST_LOADED installs the playlist, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.LOAD", null, this, Radio56199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.EXPAND", null, this, Radio56199_PlaylistManager.class);
        // Builds an empty named playlist with the same name, modes and owner as onCreate but no
        // tracks; the manager fills it from the resource ids. The local shadows the field, so the
        // screen's playlist is unchanged until PLAYLIST_EXPANDED arrives.
        Playlist playlist = new PlaylistBuilder(this).setName("Radio56199/radio_playlist_336264_283381_56199").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56199_track_files);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56199_track_titles);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56199_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56199_track_types);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            final ListView listView = getListView();
            setupList(listView);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every value onCreate reads back is stored under the same key; the list state is also
        // kept in the field.
        this.listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The track-info scroll position is captured only while that dialog is showing and its
        // scroll view exists.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is held until onResume applies it.
        this.listState = savedInstanceState.getParcelable("listState");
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

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from stopped, an expandable playlist is refreshed according to the manager's stored
        // status: EXPANDED expands again, SAVED reloads with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            SessionTracker.restartSession();
            PlaylistStatus status = Radio56199_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        SessionTracker.pauseSession();
        SessionTracker.onPause(this);
        super.onPause();
        // The scroll spot and playback state are saved on every pause, so setupList can restore
        // the spot later.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);
        ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind exists or is pending; each receiver below is
        // created and registered only when its field is null, so a repeated onStart adds no
        // duplicates.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio56199$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56199$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio56199$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // While audioService is still null this does nothing.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving, before the service
        // and the receivers are released.
        if (playlistExpandable && !Radio56199_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so that the next use looks the views up again, which also makes updateNowPlaying
        // rewrite the title.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();

        SessionTracker.stopSession();
    }

    final PlaylistMode getPlaylistMode() {
        // Taken from this playlist, then the service, else SEQUENTIAL.
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set on a configuration change; onPause clears it again.
        retainingInstance = true;

        Object result = super.onRetainNonConfigurationInstance();
        return result;
    }

    @Override
    public void onBackPressed() {
        SessionTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Stores the first visible row and its top offset (0 when the list has no children), plus the
     * playback state name and current index when a playlist exists. For example, with row 12 first
     * and 30 px of it scrolled off, listIndex is 12 and listTop is -30.
     */
    void savePosition() {
        int index = this.getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * A title is followed by whichever of artist, album and year are non-empty, in parentheses and
     * joined by ", ", then the URI if the item allows sharing. For example, title T with album A
     * and year Y but no artist gives "T (A, Y)". The result, even an empty one for a null item, is
     * wrapped in the listening_to string.
     */
    private String getTrackLabel(AudioItem item) {
        String result = "";
        if (item != null) {
            result = item.getTitle();
            if (result == null || result.length() <= 0) {
                // Without a title the URI stands alone, with no details added.
                result = item.getUri();
                if (result == null || result.length() <= 0) {
                    result = "";
                }
                else {
                    result = item.getUri();
                }
            }
            else {
                String trackArtist = item.getArtist();
                String trackAlbum = item.getAlbum();
                String trackYear = item.getYear();

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    result = result + " (";
                    if (hasArtist) {
                        result += trackArtist;
                        if (hasAlbum) {
                            result += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            result += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum) {
                        result += trackAlbum;
                        if (hasYear) {
                            result += ", " + trackYear;
                        }
                    }
                    else if (hasYear) {
                        result += trackYear;
                    }
                    result += ")";
                }
                if (item.shouldShareUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.getUri();
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so the text survives into the saved
        // state.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    final boolean isPlayingPlaylist() {
        boolean isOurs = false;
        if (audioService != null && playlist != null) {
            // The result depends on Playlist.matches, and is false whenever either the service or
            // the playlist is null.
            isOurs = playlist.matches(audioService.getPlaylist());
        }
        return isOurs;
    }

    // True when the audio cache already holds a file for the given URI.
    boolean isCached(String uri) {
        // Looks for a file at the path the cache service gives for the URI; false with no bound
        // cache service or with a null or empty URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
    boolean isTrackInUse(String key) {
        // Compares the key with the URI of the service's current item; false when there is no
        // service or no current item.
        AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
        return item != null && item.getUri().equals(key);
    }

    /** The cache service was lost: the screen drops its reference to it. */
    void resetCacheState() {
        audioCacheService = null;
    }

    /**
     * Runs each time a dialog is shown: track info refills its views from the trackInfo fields,
     * and getting-info starts the fetch that suits the pending item.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the no-title text instead of a blank.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                    else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Each optional field has a heading, a line and a text view that share one
                // visibility; an empty value hides all three.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                        // post runs the scroll task after the current layout pass, once the
                        // description text is in place.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Radio56199ScrollTask(this, scroller));
                        }
                    }
                }
                else {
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
            break;
        // Live streams use ItemLoadTask, assets use AssetLoadTask with an opened file descriptor,
        // and any other item uses MetadataLoader on its URI; the task is kept in currentTask so
        // onDestroy can cancel it.
        case DIALOG_GETTING_TRACK_INFO: {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    pendingItem = item;
                    StreamStatusCallbackTwo callback = new StreamStatusCallbackTwo(this, item);
                    ItemLoadTask task = new ItemLoadTask(callback);
                    currentTask = task;
                    task.execute(item.getUri());
                }
                else {
                    pendingItem = item;
                    Radio56199InfoCallback callback = new Radio56199InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        currentTask = task;
                        try {
                            String file = item.getUri();
                            String dir = playlist != null ? playlist.getFolder() : null;
                            // The path is folder/URI when the playlist has a non-empty folder, and
                            // the bare URI otherwise; for example, folder f and URI a.mp3 open
                            // f/a.mp3.
                            String path = dir != null && !"".equals(dir) ? dir + "/" + file : file;
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[1];
                            params[0] = fd;
                            task.execute(params);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and
                            // Radio56199ShowInfoTask is posted with the item instead.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio56199ShowInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        final MetadataLoader loader = new MetadataLoader(callback);
                        currentTask = loader;

                        loader.execute(item.getUri());
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, Radio56199ShowErrorTask is posted.
                handler.post(new Radio56199ShowErrorTask(this));
            }
            break;
        }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}

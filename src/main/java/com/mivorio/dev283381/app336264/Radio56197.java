/*
 * Screen that lists a radio playlist and drives playback through a bound AudioService, with an
 * optional AudioCacheService for cached files. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the Radio56197_PlaylistManager service, whose
 * broadcasts return through the playlist receiver and replace the playlist field. Between onStart
 * and onStop the activity binds the audio service and registers three receivers, and those
 * receivers and the helper classes read and change its package-private fields directly. List
 * positions become playlist indices by adding listOffset, and playback commands reach the service
 * as intents built from its action strings. List scroll, track-info dialog contents and refresh
 * progress survive recreation through the instance bundle and activity preferences.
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
 * Activity listing the radio playlist with playback controls.
 */
@SuppressWarnings("deprecation")
public class Radio56197 extends SherlockListActivity implements View.OnClickListener {

    /**
     * File name the playlist manager loads from and saves to; it is sent with every LOAD, EXPAND
     * and SAVE intent.
     */
    private static final String TRACKS_FILE = "Radio56197_playlist.json";
    /**
     * Used as the playlist name both for the static list built in onCreate and for the playlist
     * sent with EXPAND.
     */
    private static final String TRACKS_PREFIX = "Radio56197/radio_playlist_336264_283381_56197";

    /**
     * Dialog ids handled in onCreateDialog and onPrepareDialog; any other id goes to the
     * superclass.
     */
    private static final int DIALOG_SPLASH_ID = 0;
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;

    /**
     * Context-menu group ids. onContextItemSelected dispatches on the group, and each item's id is
     * the list position it was created for. onCreateContextMenu adds only the track-info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE_ITEM = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_CACHE = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_REPLAY_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_REMOVE_CACHE = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * -1 means not resolved yet; onCreate fills it from ThemeHelper once, and onStart applies it
     * to the action bar again.
     */
    int theme = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * True when the resource arrays describe a playlist the manager can expand. It enables the
     * refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set by showRefreshProgress when no refresh item exists yet, so onCreateOptionsMenu can show
     * the spinner once the item is created. It is saved in the bundle as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;  // true if progress happening with no action button present
    private boolean needRefreshAction;  // true if action button needed/present
    /**
     * Refresh item of the current options menu, or null before the menu is built or when the
     * refresh item was removed; the spinner is shown and hidden through it.
     */
    private MenuItem refreshMenuItem;
    private boolean configChanging;
    /**
     * Taken from the bundle in onRestoreInstanceState and applied once in onResume, then cleared
     * so later resumes keep the user's current scroll.
     */
    private Parcelable listState;   // list position to restore

    private Radio56197$PlaylistManagerReceiver playlistReceiver;

    /**
     * serviceBound and bindRequested keep onStart from calling bindService twice; onStop clears
     * both only when it unbinds a bound service.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    boolean cacheServiceBound;

    /**
     * Track-info state kept in the instance bundle: whether the result dialog is showing, the item
     * being looked up, its text fields and the scroll offset of the description.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running lookup task, cancelled in onDestroy and dropped by resetTrackInfo.
     */
    TrackInfoTask pendingTask;

    /**
     * With these starting values, only the share entry is added to a row's context menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of attaching a
     * ShareActionProvider to it.
     */
    private boolean shareProviderEnabled = false;

    boolean blinkVisible = false;

    // Background task cancelled when the activity stops
    private CacheSyncTaskOne loadTask;

    /**
     * Offset added to list positions to get playlist indices.
     */
    private int listOffset;

    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * While this is null, the download and delete menu actions send intents to AudioCacheService
     * instead, and the cancel action does nothing.
     */
    AudioCacheService audioCacheService;

    /**
     * Written by every setTrackTitle call and compared with no_track by the receivers before they
     * blank the title.
     */
    String statusText;      // status text stored in case Activity is rebuilt

    /**
     * progressIndicator blinks the time text for the paused state; positionUpdater is posted one
     * second ahead by updateNowPlaying while the player runs.
     */
    ProgressTicker progressIndicator = new ProgressTicker(new RefreshListener(this));
    Runnable positionUpdater = new PositionUpdater(this);
    Playlist playlist;      // the current playlist
    PendingLoader trackInfoLoadTask;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView albumArtView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until the service connection sets it and again after onDestroy, so almost every
     * playback action checks it first.
     */
    AudioService audioService;
    private Radio56197$AudioServiceReceiver audioServiceReceiver;
    private Radio56197$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Lets onPrepareDialog post its error runnables so they run after dialog preparation returns.
     */
    private final Handler handler = new Handler();

    private ServiceConnection audioConnection = new AudioConnection(this);

    @Override
    public void onBackPressed() {
        SessionTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Saves list scroll, track-info dialog contents and refresh state under keys that onCreate and
     * onRestoreInstanceState read back; listState is kept in the field as well.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save ListView state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save "Getting track info" state
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // Save "Showing track info" state if dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is up with its view; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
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

        // Save refresh action state
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save other state
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only the list state is read here; the other saved keys are read in onCreate, which runs
        // before this callback.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Set the controls layout
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub in place; setInflatedId with NO_ID leaves
        // the inflated root with its own id, and a null result hides the stub.
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(AdapterView.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Looked up after the stub inflation above. A button missing from the layout stays null,
        // and updatePlayPauseButtons tries the lookup again later.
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

        // get the theme
        if (theme == -1) {
            theme = ThemeHelper.getThemeColor(this);
        }

        // set background gradient for main view
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ThemeHelper.setHomeEnabled(ab, false);
            ThemeHelper.applyTheme(ab, theme);
        }

        ListView lv = getListView();
        // Long presses on a row then reach onCreateContextMenu with that row's position.
        registerForContextMenu(lv);

        // set background
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // semi-transparent grey
            frosting.setBackgroundColor(2134061875);
        }

        // On recreation the saved track-info and refresh fields are restored before the playlist
        // logic below, which reads showingTrackInfo and trackInfoItem.
        if (savedInstanceState != null) {
            // Restored

            // Restore "showing track info"
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restore "getting track info"
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // A saved empty title is still written back to the view; only a missing one is
            // skipped.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore "show progress in action bar" state
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Restore "playlist is expandable"
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // This branch runs unless the playlist manager is loading or expanding. Otherwise a load or
        // expand is in flight, and its broadcast will deliver the playlist.
        if (!Radio56197_PlaylistManager.isLoading(this)) {
            // Check for expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio56197_track_types,
                    R.array.Radio56197_track_files);
            // An expandable playlist is fetched through the manager, and the list is filled when
            // PLAYLIST_LOADED arrives; a PLAYLIST_NOT_LOADED reply makes the receiver start an
            // expansion.
            if (playlistExpandable) {
                // Playlist can be expanded
                needRefreshAction = true;
                // 86400000 ms is 24 × 3600 × 1000, the same limit onRestart passes for a saved
                // playlist.
                long maxAgeMillis = 86400000L;  // 24 hours --> 1 day
                if (showingTrackInfo || trackInfoItem != null) {
                    // Only load the saved playlist (ignore the age of the json file)
                    // because we don't want to rebuild the view
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // No expansion available; load the static list
                playlist = new PlaylistBuilder(this)
                        .setName(TRACKS_PREFIX)
                        .addTracks(this, R.array.Radio56197_track_files,
                                R.array.Radio56197_track_titles,
                                R.array.Radio56197_track_descriptions,
                                R.array.Radio56197_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName())
                        .build();

                // Let the list view get the strings from playlist
                refreshList(lv);
            }
        } else {
            // Playlist has been loaded or is being loaded
            if (savedInstanceState == null) {
                // A fresh start while the manager is busy still needs these flags; after
                // recreation they come from the bundle instead and are not recomputed.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio56197_track_types,
                        R.array.Radio56197_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its spinner back. If the menu does not exist yet,
            // showRefreshProgress only records the request for onCreateOptionsMenu.
            if (Radio56197_PlaylistManager.isExpanding(this)) {
                // Start progress if in progress
                showRefreshProgress();
            }
        }

        // Control the music volume when it's playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

    /**
     * Builds a dialog the first time its id is shown; onPrepareDialog fills it on each showing.
     * The track-info dialog keeps its inflated view in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_SPLASH_ID:
                dialog = DialogFactory.create(this);
                break;

            case DIALOG_TRACK_INFO_ID:
                // Set up dialog showing track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this));
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO_ID:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new CancelTaskListenerOne(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, copies the saved text fields into the view, showing a heading, rule and
     * text for each non-empty field and hiding all three otherwise. For the getting-info dialog,
     * starts the background lookup chosen by the item's kind; a missing item, or an asset that
     * cannot be opened, posts an error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Showing track info
            if (showingTrackInfo && trackInfoView != null) {
                View header;
                TextView tc;

                // Update title
                tc = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tc != null) {
                    // An empty title shows the track_has_no_title text rather than hiding the
                    // title row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tc.setText(trackInfoTitle);
                    } else {
                        // Show "no title"
                        tc.setText(getString(R.string.track_has_no_title));
                    }
                }

                View hr;

                // Artist
                header = trackInfoView.findViewById(R.id.artist_heading);
                hr = trackInfoView.findViewById(R.id.artist_line);
                tc = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field below follows the same pattern, and null and empty strings
                // both count as absent.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show header if any
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    // Show artist
                    if (tc != null) {
                        tc.setText(trackInfoArtist);
                        tc.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide header if any
                    if (header != null) header.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    // Hide artist
                    if (tc != null) tc.setVisibility(View.GONE);
                }

                // Album
                header = trackInfoView.findViewById(R.id.album_heading);
                hr = trackInfoView.findViewById(R.id.album_line);
                tc = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show header if any
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    // Show album
                    if (tc != null) {
                        tc.setText(trackInfoAlbum);
                        tc.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide header if any
                    if (header != null) header.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    // Hide album
                    if (tc != null) tc.setVisibility(View.GONE);
                }

                // Year
                header = trackInfoView.findViewById(R.id.year_heading);
                hr = trackInfoView.findViewById(R.id.year_line);
                tc = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show header if any
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    // Show year
                    if (tc != null) {
                        tc.setText(trackInfoYear);
                        tc.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide header if any
                    if (header != null) header.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    // Hide year
                    if (tc != null) tc.setVisibility(View.GONE);
                }

                // Shoutcast
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                hr = trackInfoView.findViewById(R.id.shoutcast_line);
                tc = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show header if any
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    // Show shoutcast
                    if (tc != null) {
                        tc.setText(trackInfoShoutcast);
                        tc.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide header if any
                    if (header != null) header.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    // Hide shoutcast
                    if (tc != null) tc.setVisibility(View.GONE);
                }

                // Description
                header = trackInfoView.findViewById(R.id.description_heading);
                hr = trackInfoView.findViewById(R.id.description_line);
                tc = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show header if any
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (hr != null) hr.setVisibility(View.VISIBLE);
                    // Show description
                    if (tc != null) {
                        tc.setText(trackInfoDescription);
                        tc.setVisibility(View.VISIBLE);

                        // Scroll description view
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the current layout pass, when the
                        // description has its size.
                        if (sv != null) {
                            sv.post(new ScrollRunnableOne(this, sv));
                        }
                    }
                } else {
                    // Hide header if any
                    if (header != null) header.setVisibility(View.GONE);
                    if (hr != null) hr.setVisibility(View.GONE);
                    // Hide description
                    if (tc != null) tc.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_ID) {
            // There are three lookup paths. Live streams use ItemLoadTask with a
            // RingtoneLoadCallback, bundled assets use AssetLoadTask on an opened file descriptor,
            // and other items use MetadataLoader. Each task is stored in pendingTask so it can be
            // cancelled.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getSource().isLiveStream()) {
                    trackInfoItem = item;
                    // Start task to read the stream's metadata
                    RingtoneLoadCallback callback = new RingtoneLoadCallback(this, item);
                    ItemLoadTask task = new ItemLoadTask(callback);
                    pendingTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    // Start task to fill trackInfo View with data
                    TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        pendingTask = task;
                        try {
                            String file = item.getUri();
                            // Asset paths are relative to the playlist folder when there is one.
                            // Example: folder music and uri track.mp3 open music/track.mp3, while
                            // a null or empty folder opens track.mp3 as is.
                            String playlistFolder = playlist != null ? playlist.getFolder() : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                file = playlistFolder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            // Clearing the task and item stops onSaveInstanceState from saving a
                            // lookup that never started; the error is posted rather than shown
                            // during dialog preparation.
                            pendingTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnableOne(this, item));
                            }
                        }
                    } else {
                        MetadataLoader task = new MetadataLoader(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else {
                // Show error message
                if (handler != null) {
                    // With no item to look up, NoItemRunnable reports the problem after this
                    // method returns.
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Inflates the radio menu and then the default menu into the same Menu, so items from both
     * appear. The share and refresh items are removed when their feature is off.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                Intent shareIntent = createShareIntent();
                shareActionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);

        // set the refresh button appropriate to state
        if (needRefreshAction) {
            // get button
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now that refreshMenuItem is
            // set, and showRefreshProgress then clears refreshInProgress.
            if (refreshInProgress) {
                // Show an indeterminate progress indicator
                showRefreshProgress();
            }

        } else {
            // No refresh button should be present
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, including the shuffle items whose cases leave handled false, go on
     * to ThemeHelper.handleMenuItem and then to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop the player
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Saves list position and playback state before the expansion replaces the playlist,
            // so refreshList can restore the scroll position afterwards.
            case R.id.refresh:
                // Make sure the playback state is saved
                savePlaybackState();

                // Expand the playlist again
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                Intent shareIntent = createShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;

            // The repeat items need a playlist; without one they are passed on unhandled.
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

            // Shows the no_current_track toast regardless of playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || ThemeHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Adds entries only for a valid playlist index. Each entry stores the list position, not the
     * playlist index, as its item id, and onContextItemSelected adds listOffset again. Example:
     * with listOffset 0, a long press on row 3 adds items with id 3 that act on playlist item 3.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            // Set title to track name
            AudioItem item = playlist.getItem(index);
            // A null item at a valid index still gets a generic title and the feature entries, but
            // no track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(MENU_GROUP_TRACK_INFO, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_ITEM, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id. Every known group returns true even when its guard skips the
     * action, while unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem aItem) {

        boolean handled;
        int which = aItem.getItemId();

        if (which != -1) {  // -1 means the submenu item is NOT terminal
            switch (aItem.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setAsRingtone(which + listOffset, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setAsRingtone(which + listOffset, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        setAsRingtone(which + listOffset, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case MENU_GROUP_SHARE_ITEM:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(which + listOffset);
                            if (item != null) {

                                // describeItem always passes its text through the listening_to
                                // format, so this fallback runs only when that formatted result is
                                // empty.
                                String title = describeItem(item);
                                if (title.length() == 0) {
                                    // Fall back to the app title
                                    title = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, theme));
                                }

                                // Open system send dialog
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");

                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, title);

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
                case MENU_GROUP_TRACK_INFO:
                    // Get track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which + listOffset);
                        if (item != null) {
                            item.getSource().isLiveStream();
                            // Stored before showDialog because onPrepareDialog reads trackInfoItem
                            // to choose and start the lookup.
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO_ID);
                        }
                    }
                    break;
                // Both download groups skip live streams and items that are not cacheable. The
                // third startDownload argument and the AUTOPLAY extra of the fallback intent are
                // true here and false in MENU_GROUP_CACHE.
                case MENU_GROUP_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which + listOffset);
                        if (item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which + listOffset);
                        if (item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the cache service to be set; there is no intent fallback.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(which + listOffset);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case MENU_GROUP_PLAY_TRACK:
                    playTrack(which + listOffset);
                    break;
                // Replay goes through the same playTrack call as play.
                case MENU_GROUP_REPLAY_TRACK:
                    playTrack(which + listOffset);
                    break;
                case MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop act only on the current track of the playlist the service
                    // holds, and setAutoPlay(false) is called before the intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(which + listOffset)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP_TRACK:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(which + listOffset)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the cache progress of the item's uri to 0, stopping the player first if
                // that item is current. The list redraws when the player was stopped or the cache
                // service was available to reset.
                case MENU_GROUP_REMOVE_CACHE:
                    if (audioService != null && playlist != null) {
                        boolean removed;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(which + listOffset)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoPlay(false);
                            audioService.stop();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(which + listOffset), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(which + listOffset), 0);
                            removed = true;
                        } else {
                            removed = false;
                        }
                        if (removed) {
                            // Refresh to show "not downloaded"
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the cache service when it is set, otherwise through a DELETE
                // intent to AudioCacheService.
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which + listOffset);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null,
                                        this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(aItem);
        }

        return handled;
    }

    /**
     * Row clicks play the matching playlist index; a negative position plus listOffset is ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Builds share text from what the service is playing, otherwise from the playlist's selected
     * item, otherwise from the app title. Example: with the service active, now-playing text X and
     * a current item whose uri should be shared, the text is the listening_to format of X, a
     * space, then the uri.
     */
    private Intent createShareIntent() {
        Intent shareIntent = null;
        String text = "";

        if (audioService != null && audioService.isActive()) {
            // Check for valid title
            String title = audioService.getNowPlayingText();
            // The no_track placeholder is never shared as a title.
            if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }

            // Append the item's address if it should be shared
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Not playing - describe the selected item
            AudioItem item = playlist.getCurrentItem();

            // describeItem applies the listening_to format to its whole text, uri included, unlike
            // the playing branch above, which formats only the title.
            text = describeItem(item);
        }

        // Check for title
        if (text.length() == 0) {
            // Fall back to the app title
            text = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, theme));
        }

        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    /**
     * Shows the spinner in the refresh item when the menu exists; otherwise it records the request
     * in refreshInProgress so onCreateOptionsMenu can show it later. The flag is cleared once the
     * spinner is up, so it means pending, not running.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Set up indeterminate progress indicator in action bar
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // wait until button is added
            refreshInProgress = true;
        }
    }

    /**
     * Also works before the menu exists, when it only clears the pending request.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Formats an item as its title, then artist, album and year (held in song) in parentheses
     * joined by commas, then the uri if the item shares it, all wrapped in listening_to. Example:
     * title T, artist A, no album and year Y give T (A, Y). A null item gives the format applied
     * to an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            // See if there's a title
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                // See if there's anything besides the title
                String artist = item.getArtist();
                String album = item.getAlbum();
                String song = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasSong = (song != null && song.length() > 0);
                if (hasArtist || hasAlbum || hasSong) {
                    // Title (Artist, Album, Song)
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasSong) {
                            text += ", " + song;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasSong) {
                            text += ", " + song;
                        }
                    } else if (hasSong) {
                        text += song;
                    }
                    text += ")";
                } else {
                    // Only a title
                    text = title;
                }
                if (item.shouldShareUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                // No title
                title = item.getUri();
                if (title != null && title.length() > 0) {
                    text = item.getUri();
                }
            }
        }
        // Wrap in the "listening to" text
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Asks the manager service to load the saved playlist file with the given age limit. The reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the playlist receiver, which is
     * registered only between onStart and onStop.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load playlist asynchronously in the background
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.LOAD", null,
                this, Radio56197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", TRACKS_FILE);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sends the manager a playlist built with name, modes and owner but no addTracks call, plus
     * the resource array ids, and asks it to save the result. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error hides it. If the builder returns null, a toast
     * is shown and the list is refreshed with the current playlist.
     */
    final void expandPlaylist() {
        // Expand playlist asynchronously in the background
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.EXPAND", null,
                this, Radio56197_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this)
                .setName(TRACKS_PREFIX)
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName());
        Playlist temp = builder.build();
        if (temp != null) {
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", temp);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio56197_track_files);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio56197_track_titles);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio56197_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio56197_track_types);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", TRACKS_FILE);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the
     * service's current track selected when the tracks are the same.
     */
    void replaceServicePlaylist(Playlist newPlaylist) {
        // With no service, or a null new playlist, nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is handed over without copying any index or
            // state.
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // playlist is the activity field, and the receivers assign newPlaylist to it
                // before calling, so from there this compares the service playlist with the new
                // one. When identical, only the playback state is copied below.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is looked up in the new playlist by identity
                    // and then by uri, giving -1 if absent. Example: the service is on index 4 and
                    // that item is at index 2 in the new list, so 2 is selected.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {
                        // Find the service's track in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newPlaylist.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(serviceItem.getUri());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // Select the current track if there still is one
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Match the player state of the old playlist
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    boolean isFileCached(String uri) {
        // True only when the cache service is set, the uri is non-empty and a file exists at the
        // service's path for that uri; a missing service reads as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
    boolean isTrackInUse(String key) {
        // No service, or a service with no current item, means no track is in use; the match is by
        // exact uri string.
        AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
        return item != null && item.getUri().equals(key);
    }

    /** The cache service was lost: the screen drops its reference to it. */
    void resetCacheState() {
        audioCacheService = null;
    }

    /** The track info lookup is over or cancelled: its task and item are dropped. */
    void resetTrackInfo() {
        pendingTask = null;
        trackInfoItem = null;
    }

    /**
     * Checks before starting SetRingtoneService: external storage must be mounted, a playlist and
     * an item at a valid index must exist, the item must not be a live stream, and a plain
     * ringtone needs telephony. Each failed check shows its own toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Check for valid SD card
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // SD card mounted, but writable? Check in SetRingtoneService
            if (playlist != null) {
                // If index is "No Track", return null
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.getSource().isLiveStream()) {
                        // Can't set a live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone. Only a reported
                        // PHONE_TYPE_NONE blocks, and only for TYPE_RINGTONE, so notification and
                        // alarm sounds still go ahead on such devices.
                        boolean hasPhone = !(telephony != null
                                && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Devices without telephony can't set a ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start setting the item as ringtone in background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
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
            // Unable to set ringtone
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws, so callers may
     * pass only these three types.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The view is looked up lazily, and onStop and playTrack clear the cached reference;
     * statusText is updated even when no view is found.
     */
    void setTrackTitle(String title) {
        // Keep the text in case we're being recreated during screen rotation
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is made visible: pause only when isPlaying is true and this
     * activity's playlist matches the service's.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Show the pause button while this playlist is playing; otherwise show the play button
        boolean thisPlaylist = false;
        if (isPlaying) {
            // See if this playlist is playing
            if (isPlayingThisPlaylist()) {
                thisPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks only that the service holds a playlist matching this one, whatever its playback
     * state.
     */
    final boolean isPlayingThisPlaylist() {
        // See if this playlist is playing
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Stops the blinking and keeps the time text visible; both steps need the time view to have
     * been looked up already, otherwise nothing happens.
     */
    void startTimeProgress() {
        if (progressIndicator != null && timeCurrentView != null) {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the blinking of the time indicator, used for the paused state.
     */
    void stopTimeProgress() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    /**
     * Looks up the seek bar if onStop dropped it, then sets it and the time text back to the
     * start.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Does nothing unless this playlist is the service's. An inactive service shows 0:00; an
     * active one shows its position, and in both cases the buttons follow isPlaying.
     */
    final void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // If the service is still running, update the status text and enable/disable the pause and play buttons

            if (audioService.isActive()) {
                // The title is fetched from the service only when the view reference is null,
                // which playTrack forces by clearing it; setTrackTitle then caches the view again.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int dur = audioService.getPosition();
                // A position of -1 from the service shows 0:00.
                if (dur != -1) {
                    // update "time" text
                    setTimeText(DurationFormat.formatMillis(dur));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Schedule a position update for later
                    if (timeCurrentView != null) {
                        // The updater is posted on the time view one second later and only while
                        // playing, so a paused or stopped player schedules no update.
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the time view lazily; without it the text is dropped.
     */
    void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The null check always passes because the local starts null. The mode comes from the
     * activity's playlist first, so a service playlist with another mode is not consulted.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        // The mode comes from the playlist, then the service, then the default.
        if (playlistMode == null) {
            if (playlist != null) {
                // Get the mode from the playlist if there is one
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                // Get the mode from the service if there is one
                playlistMode = audioService.getPlaylistMode();
            } else {
                // Use default
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies the mode to both playlists and stores it under PLAYLIST_MODE in the shared
     * AudioActivity preferences with a synchronous commit. playlistMode must not be null because
     * its name() is stored, and a null or empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        // Set playlist mode on playlist and service if present
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }

        // Save
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", playlistMode.name());
                spe.commit();
            }
        }

        // Notify via Toast if message is not null
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike setPlaylistMode, it sets the mode through the service instead of on the service's
     * playlist. The REPEAT_MODE preference written here is what the repeat indicator cycles from.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Set repeat mode on service if there's one
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set on playlist
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        // Save it
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        // Notify via Toast if there's a message
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast so successive mode changes replace its text instead of stacking
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Create a toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                // Update content and show the toast
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        SessionTracker.pauseSession();
        SessionTracker.onPause(this);
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    /**
     * Save state so things can be restored after screen rotation
     */
    private void savePlaybackState() {
        // Save the screen position of the list view
        int index = getListView().getFirstVisiblePosition();
        // The first visible row's top offset lets refreshList restore the exact scroll with
        // setSelectionFromTop; an empty list saves 0.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null) {
                spe.putInt("listIndex", index);
                spe.putInt("listTop", top);
                // playerState and currentTrack are saved only when a playlist exists.
                // getPreferences is private to this activity, unlike the AudioActivity file used
                // for the modes.
                if (playlist != null) {
                    // Save paused state and track number
                    spe.putString("playerState", playlist.getPlaybackState().name());
                    spe.putInt("currentTrack", playlist.getCurrentIndex());
                }
                spe.commit();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Consumed once, so only the resume right after recreation restores the saved scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        SessionTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Going here on screen rotation etc, so set the configChanging flag
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * When the screen comes back from the background, an expandable playlist is refreshed. An
     * EXPANDED status expands it again, SAVED reloads it with a one-day limit (24 × 3600 × 1000 =
     * 86400000 ms), and any other status leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist is expandable,
        if (playlistExpandable) {
            SessionTracker.restartSession();

            // Check playlist state
            PlaylistStatus status = Radio56197_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist unless it is older than a day
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    /**
     * Binds the audio service and registers the three receivers, each step guarded so a repeated
     * onStart does not do it twice; onStop undoes each step. updateNowPlaying at the end refreshes
     * the display when a service is already set.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SessionTracker.onStart(this);

        // apply the theme
        ThemeHelper.applyTheme(getSupportActionBar(), theme);

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Start and bind to audio service if it's still running; otherwise create it
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this,
                    AudioService.class);
            // A fixed player type of 3 is sent here, not the playerType read above.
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
            audioServiceReceiver = new Radio56197$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio56197$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio56197$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is persisted once per stop unless a save or expand is in flight.
        if (playlistExpandable && !Radio56197_PlaylistManager.isSaving(this)) {
            // Save the playlist if it's expandable and not already being saved
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Both flags are cleared together, so the next onStart binds again.
        if (serviceBound) {
            // Disconnect from the AudioService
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

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that setTrackTitle and resetSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and forgets any pending request, so onCreateOptionsMenu shows none
        // until refreshInProgress is set again.
        hideRefreshProgress();

        SessionTracker.stopSession();
    }

    /**
     * Cancels the track-info task and drops the service, item and album art references once the
     * superclass has been destroyed.
     */
    @Override
    protected void onDestroy() {
        SessionTracker.onDestroy(this);

        super.onDestroy();

        // Stop background tasks
        AudioService service = audioService;
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Delete reference to track info item
        trackInfoItem = null;

        audioService = null;

        if (albumArtView != null) {
            albumArtView.setImageDrawable(null);
            albumArtView.setBackgroundDrawable(null);
            albumArtView = null;
        }
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    /**
     * Hands the current playlist to the manager to write to TRACKS_FILE; onStop calls this for
     * expandable playlists, and the receiver calls it after each PLAYLIST_LOADED.
     */
    final void savePlaylist() {
        // Save playlist asynchronously in the background
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56197.PlaylistManager.action.SAVE", null,
                this, Radio56197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", TRACKS_FILE);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Fill the playlist and notify the list adapter
    void refreshList(ListView listView) {
        // A null list view does nothing. Otherwise the adapter is created on first use or given
        // the current playlist, and then the scroll saved by savePlaybackState is restored,
        // starting at the top when nothing was saved.
        if (listView != null) {
            // Refresh list in any case
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56197));
            } else {
                // Assumes the adapter set earlier is a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Selects the index on the playlist and, if the list adapter has an item there and a service
     * is set, gives the service the playlist and a play intent for that index.
     */
    private void playTrack(int which) {

        // Set the playlist and play it
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(which);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoPlay(false);

            // Start the service on a particular track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", which);
            startService(intent);

            // Force recalculation of "now playing" string
            trackTitleView = null;

            // Bind the service if it isn't already bound
            if (!serviceBound) {
                // The play intent itself is used for binding, so the bind targets the same service
                // class.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop need a service. Prev and next send service
     * actions when this playlist is the service's; otherwise they move the playlist's own
     * selection and redraw the list. The shuffle and repeat indicators toggle and cycle the modes
     * with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            // Ignore null calls
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist before the play intent, which starts at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();

                // Start the service
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the player
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move the selection back and update the display
                playlist.moveToPrevious();
                // Refresh to show selection change
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // Show alert
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                // Send next track action to the player. Everything else is done in the service
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Bump the index and update the display
                playlist.moveToNext(AdvanceReason.MANUAL);
                // Refresh to show selection change
                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                // Show alert
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }
        } else if (id == R.id.indicator_repeat_box) {
            // The last saved mode decides the next one in the cycle.
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity",
                    Context.MODE_PRIVATE);
            // Example: a saved ONE_TRACK moves to ALL_TRACKS with the repeating_all_songs toast,
            // and ALL_TRACKS returns to OFF; a missing key counts as OFF, while a stored name that
            // is not a RepeatMode makes valueOf throw.
            RepeatMode mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (mode) {
                case OFF:
                    // Turn on single track repeat
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Turn on repeat for all tracks
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn off all repeat
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

}

/*
 * Drives a radio playlist screen. It builds a playlist, or asks a playlist manager service for
 * one, shows it in a list, and sends play, pause, stop, skip, cache and ringtone requests to
 * services as intents. Three receivers registered in onStart and dropped in onStop feed playback
 * state, playlist load results and ringtone results back into shared fields such as playlist,
 * audioService, statusText and the cached views. Playback UI methods act only when the bound audio
 * service holds a playlist matching this screen's, as checked by isPlayingCurrentPlaylist. List
 * scroll position round-trips through activity preferences, and dialog state through the saved
 * instance bundle.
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
 * Audio list view
 */
public class Radio56206 extends SherlockListActivity implements View.OnClickListener {
    /**
     * The name set on both the static playlist built in onCreate and the skeleton playlist built
     * in expandPlaylist.
     */
    private static final String PLAYLIST_PATH = "Radio56206/radio_playlist_336264_283381_56206";
    /**
     * The file name sent with load, save and expand requests. All three use the same value, so a
     * saved playlist can be loaded back.
     */
    private static final String PLAYLIST_FILENAME = "Radio56206_playlist.json";

	
	/*
	 * Menu IDs for context menu
	 */
    private static final int SHARE_MENU_ID = 4;
    /**
     * Context menu group IDs. onCreateContextMenu puts one of these in the group ID and the
     * visible row position in the item ID, and onContextItemSelected switches on the group, so
     * each must be unique.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_SOUND_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * Groups for the cache download, cancel and delete actions handled in onContextItemSelected.
     */
    private static final int CACHE_FOREGROUND_MENU_ID = 11;
    private static final int CACHE_BACKGROUND_MENU_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;

    /**
     * Playback groups; the group value 15 handled in onContextItemSelected behaves like
     * PLAY_MENU_ID.
     */
    private static final int PLAY_MENU_ID = 14;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int RESET_POSITION_MENU_ID = 18;
    private static final int DELETE_FILE = 19;
    
	//
	// Activity lifecycle
	//
	
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. The content view and the control stub must exist before the buttons
        // are looked up. Saved state must be read before the playlist branch below, because
        // dialogOpening and playlistExpandable decide which load path runs.
        super.onCreate(savedInstanceState);

        // Set contents
        setContentView(R.layout.audio_list);

        //
        // Prepare music controls
        //

        // The static layout contains a view stub where the play/pause controls go.
        ViewStub vsMain = (ViewStub) findViewById(R.id.music_controls);
        // With setInflatedId(NO_ID) the inflated controls keep their own root ID. If inflation
        // yields nothing, the stub is hidden so it takes no space.
        if (vsMain != null) {
        	vsMain.setLayoutResource(R.layout.radio_controls);
        	vsMain.setInflatedId(View.NO_ID);
        	if (vsMain.inflate() == null) {
        		vsMain.setVisibility(View.GONE);
        	}
        }
        
        // These must be located *after* the layout has been set and inflated
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Each button field is filled only while still null, and all three buttons send clicks to
        // onClick.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        
        //
        // Prepare styling
        //
        
        // Check app theme
        if (themeColor == -1)
        	themeColor = ThemeHelper.getThemeColor(this);

        // Configure action bar
        ActionBar actionBar = getSupportActionBar();
        // The action bar is optional here; when it exists it gets the theme colour read above and
        // no home button.
        if (actionBar != null) {
        	ThemeHelper.setHomeEnabled(actionBar, false);
	        ThemeHelper.applyTheme(actionBar, themeColor);
        }

        // Prepare context menu for the list
        ListView listView = getListView();
        // Registering the list for long presses makes onCreateContextMenu run for its rows.
        registerForContextMenu(listView);

        // A special background for the list
        View v = (View) findViewById(R.id.background_frosting);
        if (v != null) {
        	v.setBackgroundColor(0x7F333333);
        }
        
        //
        // Prepare list
        //

        // Load saved state
        boolean dialogOpening = false;
        // Restore track info dialog data and action bar flags; the keys match those written in
        // onSaveInstanceState. dialogOpening is true when a lookup was pending (a trackInfoItem
        // was saved) or the info dialog was showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	dialogOpening = trackInfoItem != null ? true : showingTrackInfo;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
            // A restored title is shown at once, and statusText also feeds the no_track
            // comparisons in the receivers.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            // refreshInProgress is restored so onCreateOptionsMenu can start the spinner once the
            // refresh item exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // When the playlist manager is already loading or expanding, no new request is sent, and
        // its broadcast will deliver the playlist to PlaylistManagerReceiver. Expandability is
        // computed here only on a fresh start, because a restored bundle already carries it.
        if (Radio56206_PlaylistManager.isLoadingOrExpanding(this)) {
            
        	// Load status
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Radio56206_track_types, R.array.Radio56206_track_files);
        		needRefreshAction = playlistExpandable;
        	}
            
            // Only an expansion shows the refresh spinner; a plain load does not.
            if (Radio56206_PlaylistManager.isExpanding(this))
                showRefreshProgress();
            
        } else {
        	
            // Check playlist status
        	playlistExpandable = Playlist.isExpandable(this, R.array.Radio56206_track_types, R.array.Radio56206_track_files);
            // Expandable playlists come from the manager service. The max age sent is 0 when the
            // track info dialog is showing or about to open. Otherwise it is 24 × 60 × 60 × 1000 =
            // 86,400,000 ms, one day.
            if (playlistExpandable) {
            	
            	// Need refresh action
            	needRefreshAction = true;
            	
            	// Query the playlist manager for serialized, expanded playlist. Cache is for 24 hours.
            	loadPlaylist(showingTrackInfo || dialogOpening ? 0L : 24L * 60L * 60L * 1000L);
            	
            } else {
            	// Build static playlist
                playlist = new PlaylistBuilder(this)
                	.setName(PLAYLIST_PATH)
                	.addTracks(this, R.array.Radio56206_track_files, R.array.Radio56206_track_titles, R.array.Radio56206_track_descriptions, R.array.Radio56206_track_types)
                	.setExpandMode(ExpandMode.AUTOMATIC)
                	.setPlaylistMode(getPlaylistMode())
                	.setRepeatMode(RepeatMode.OFF)
                	.setOwner(this.getClass().getName())
                	.build();
                // The static playlist above is built from the track resource arrays without a
                // manager round trip, so the list can be bound at once.
                bindListAdapter(listView);
            }
        }

        // This activity holds the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Attach session tracker
        SessionTracker.onCreate(this);
        
        // Perform global initialization
        AppInitializer.initialize(this);
    }

    /**
     * Clean up on exit
     */
    @Override
    protected void onDestroy() {

    	// Detach session tracker
    	SessionTracker.onDestroy(this);
    	
        // The pending track info task is cancelled and cleared together with its item, and
        // audioService is only nulled here because unbinding is done in onStop.
        super.onDestroy();

        // Clean up
    	AudioService svc = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        
        audioService = null;

        // Clean up image view
        if (frostingView != null) {
        	// Both drawables are cleared before the reference is dropped, so the view no longer
        	// holds the images.
        	frostingView.setImageDrawable(null);
            frostingView.setBackgroundDrawable(null);
            frostingView = null;
        }
    }

    /**
     * Handle stop
     */
    @Override
    protected void onStop() {
        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding. An expansion request already asks the manager to save when it is done.
        super.onStop();

        // Save playlist if needed
        if (playlistExpandable && !Radio56206_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        // Cancel the running load task
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbind audio service if bound
        if (serviceBound) {
            // Unbinding also resets bindRequested, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop receiving broadcasts
        if (audioServiceReceiver != null) {
            // Each receiver registered in onStart is unregistered here and its field nulled.
            // onStart registers only when the field is null, so this pairing keeps each receiver
            // registered at most once.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up views
        trackTitleView = null;
        // Cached views are dropped so the next access looks them up again. seekBar is found again
        // only by resetTimeDisplay, so the receivers check it for null. hideRefreshProgress below
        // also clears refreshInProgress, so no spinner is restarted when the menu is built again.
        seekBar  = null;

        // Stop progress on refresh action
        hideRefreshProgress();

        // Session end
        SessionTracker.stopSession();
    }

    /**
     * Handle start
     */
    @Override
    protected void onStart() {
        // Theme colour and player type are re-read on every start. The audio service is bound
        // once, and the three receivers are registered before the playback UI is refreshed.
        super.onStart();
        
        // Session begin
        SessionTracker.onStart(this);
        
        // Theme color may have changed while paused. Apply current settings to the action bar, too.
        ThemeHelper.applyTheme(getSupportActionBar(), themeColor);
        
        // Player settings may have changed while paused.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Need to bind to service?
        if (!serviceBound && !bindRequested) {
            // bindRequested blocks a second bindService while one bind is pending, and onStop
            // clears both flags. The START action and player type 3 match the values the play
            // button sends.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register broadcast receiver(s)
        if (audioServiceReceiver == null) {
        	
            // The filter lists the audio service actions that AudioServiceReceiver dispatches on;
            // an action left out here never reaches it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio56206$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            	registerReceiver(audioServiceReceiver, filter);
        }

        // Register broadcast receiver
        if (setRingtoneReceiver == null) {
        	
            // Ringtone results from SetRingtoneService go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio56206$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            	registerReceiver(setRingtoneReceiver, filter);
        }

        // Register broadcast receiver if needed
        if (playlistManagerReceiver == null) {
        	
            // Playlist manager results (loaded, not loaded, saved, expanded and error) all go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio56206$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            	registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Update status
        refreshPlaybackUi();
    }

    /**
     * Handle restart
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are reloaded on restart. An EXPANDED status triggers a fresh
        // expansion, and a SAVED status triggers a load with a one-day max age. Any other status
        // sends nothing, leaving a running request to report through the receiver.
        super.onRestart();

        // Reload or re-expand the playlist depending on the playlist manager's status
        if (playlistExpandable) {
            SessionTracker.restartSession();
            PlaylistStatus status = Radio56206_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Restore list position
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is kept until onResume, where the list view exists with its adapter and the
        // position can be applied.
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Handle resume
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Restore list position (back button)
        if (listState != null) {
            // It is cleared after use, so later resumes do not jump back to this saved position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        // Session resume
        SessionTracker.onResume(this);
    }

    /**
     * Save state before destroying this activity
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back under the same name in onCreate or
        // onRestoreInstanceState, so renaming a key on one side loses that value.
        super.onSaveInstanceState(outState);

        // Remember position in list
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Remember track info and dialog
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. When the key is
        // absent, onCreate falls back to 0.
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

        // Remember actionbar status
    	outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    	// refreshInProgress is stored under StartProgressWhenActionReady, and onCreate reads that
    	// key back into the same field.
    	outState.putBoolean("NeedRefreshAction", needRefreshAction);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	outState.putString("StatusText", statusText);
    }

    /**
     * Save state on config changes
     */
    @Override
	public Object onRetainNonConfigurationInstance() {
        // configChanging stays true from here until the next onPause resets it.
        configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
    
    /**
     * Handle pause
     */
    @Override
	protected void onPause() {
    	
    	// Session pause
    	SessionTracker.pauseSession();
    	SessionTracker.onPause(this);
    	
	    // The list position is written to preferences on every pause, so bindListAdapter can
	    // restore it the next time the list is bound.
	    super.onPause();

        // Remember position in list
        saveListPosition();
        
        configChanging = false;
	}

    /**
     * Handle user leaving the app
     */
    @Override
    protected void onUserLeaveHint() {
    	AudioService svc = audioService;
    }

    // 
    // Dialogs
    //
    
    static final int DIALOG_GENERIC = 0;
    /**
     * Dialog IDs passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * fills it on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Create a dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	
    	// Create a dialog
    	Dialog dlg = null;
    	// Any other ID falls back to the base class.
    	switch (id) {
    	case DIALOG_GENERIC:
    		dlg = DialogFactory.create(this);
    		break;
    		
    	case DIALOG_TRACK_INFO:
    		// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
    		// onSaveInstanceState reads its scroll offset.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);        	
    		dlg = new AlertDialog.Builder(this)
        		.setTitle(R.string.track_info_dialog_title)
        	    .setView(trackInfoView)
        	    .setPositiveButton(android.R.string.ok, 
        	        new AltRadioClickListener(this))
    	        .setOnCancelListener(new AltRadioCancelListener(this))
        	    .create();
    		break;
    		
    	case DIALOG_GET_TRACK_INFO:
    		// An indeterminate progress dialog shows while the lookup runs, and cancelling it goes
    		// to AltRadioTaskCancelListener.
    		ProgressDialog progress = new ProgressDialog(this);
    		progress.setMessage(getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
            progress.setOnCancelListener(new AltRadioTaskCancelListener(this));
            dlg = (Dialog) progress;
    		break;
    		
    	default:
        	dlg = super.onCreateDialog(id);
    		break;
    	}
    	
    	// Return the dialog
        return dlg;
    }

    /**
     * Prepare dialog with current data
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Track info fields are copied into the dialog only when showingTrackInfo is set and the
        // view exists. Artist, album, year, shoutcast and description each show their heading,
        // divider line and text together when the value is non-empty. Otherwise all three are
        // hidden, so no empty heading is left behind.
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
	            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            if (titleView != null)
	            {
	            	// A null or empty title gets a placeholder string instead of a blank line.
	            	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
	            		titleView.setText(trackInfoTitle);
	            	} else {
	                    titleView.setText(getString(R.string.track_has_no_title));
	            	}
	            }
	
	            // Artist
	            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
	            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	            	if (artistHeadingView != null) 
	            		artistHeadingView.setVisibility(View.VISIBLE);
	            	if (artistLineView != null) 
	            		artistLineView.setVisibility(View.VISIBLE);
	            	if (artistView != null) {
	            		artistView.setText(trackInfoArtist);
	            		artistView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (artistHeadingView != null)
	            		artistHeadingView.setVisibility(View.GONE);
	            	if (artistLineView != null)
	            		artistLineView.setVisibility(View.GONE);
	            	if (artistView != null)
	            		artistView.setVisibility(View.GONE);
	            }
	            
	            // Album
	            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	            View albumLineView = trackInfoView.findViewById(R.id.album_line);
	            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
	            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	            	if (albumHeadingView != null)
	            		albumHeadingView.setVisibility(View.VISIBLE);
	            	if (albumLineView != null)
	            		albumLineView.setVisibility(View.VISIBLE);
	            	if (albumView != null) {
	            		albumView.setText(trackInfoAlbum);
	            		albumView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (albumHeadingView != null)
	            		albumHeadingView.setVisibility(View.GONE);
	            	if (albumLineView != null)
	            		albumLineView.setVisibility(View.GONE);
	            	if (albumView != null)
	            		albumView.setVisibility(View.GONE);
	            }
	            
	            // Year
	            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	            View yearLineView = trackInfoView.findViewById(R.id.year_line);
	            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
	            if (trackInfoYear != null && trackInfoYear.length() > 0) {
	            	if (yearHeadingView != null)
	            		yearHeadingView.setVisibility(View.VISIBLE);
	            	if (yearLineView != null)
	            		yearLineView.setVisibility(View.VISIBLE);
	            	if (yearView != null) {
	            		yearView.setText(trackInfoYear);
	            		yearView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (yearHeadingView != null)
	            		yearHeadingView.setVisibility(View.GONE);
	            	if (yearLineView != null)
	            		yearLineView.setVisibility(View.GONE);
	            	if (yearView != null)
	            		yearView.setVisibility(View.GONE);
	            }
	
	            // Shoutcast
	            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
	            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	            	if (shoutcastHeadingView != null)
	            		shoutcastHeadingView.setVisibility(View.VISIBLE);
	            	if (shoutcastLineView != null)
	            		shoutcastLineView.setVisibility(View.VISIBLE);
	            	if (shoutcastView != null) {
	            		shoutcastView.setText(trackInfoShoutcast);
	            		shoutcastView.setVisibility(View.VISIBLE);
	            	}
	            } else {
	            	if (shoutcastHeadingView != null)
	            		shoutcastHeadingView.setVisibility(View.GONE);
	            	if (shoutcastLineView != null)
	            		shoutcastLineView.setVisibility(View.GONE);
	            	if (shoutcastView != null)
	            		shoutcastView.setVisibility(View.GONE);
	            }
	
	            // Description
	            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
	            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
	            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	            	if (descriptionHeadingView != null)
	            		descriptionHeadingView.setVisibility(View.VISIBLE);
	            	if (descriptionLineView != null)
	            		descriptionLineView.setVisibility(View.VISIBLE);
	            	if (descriptionView != null) {
	            		descriptionView.setText(trackInfoDescription);
	            		descriptionView.setVisibility(View.VISIBLE);
	            		
	            		// The scroll restore is posted to the scroll view, so it runs after this
	            		// preparation returns rather than while the texts are still being set; it
	            		// happens only when a description is shown.
	            		ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		            	if (scrollView != null) {
		            		scrollView.post(new AltScrollToPosition(this, scrollView));
		            	}
	            	}
	            } else {
	            	if (descriptionHeadingView != null)
	            		descriptionHeadingView.setVisibility(View.GONE);
	            	if (descriptionLineView != null)
	            		descriptionLineView.setVisibility(View.GONE);
	            	if (descriptionView != null)
	            		descriptionView.setVisibility(View.GONE);
	            }
	            
            }
            break;
            
        // The lookup starts each time the progress dialog is prepared, using the trackInfoItem set
        // by the context menu or restored from the bundle. With no item, an error notifier is
        // posted instead.
        case DIALOG_GET_TRACK_INFO:

            // Kick off the task to query track info
            if (trackInfoItem != null) {
            	// Live streams go through ItemLoadTask with a MetadataCallback. Other items use
            	// TrackInfoCallback2 with an asset loader or a URI loader. Each task is kept in
            	// trackInfoTask so onDestroy can cancel it.
            	if (trackInfoItem.getSource().isLiveStream()) {
            		AudioItem item = trackInfoItem;
            		trackInfoItem = item;
            		MetadataCallback callback = new MetadataCallback(this, item);
            		ItemLoadTask task = new ItemLoadTask(callback);
            		trackInfoTask = task;
            		task.execute(item.getUri());
            	} else {
	            	AudioItem item = trackInfoItem;
	            	trackInfoItem = item;
	            	TrackInfoCallback2 callback = new TrackInfoCallback2(this, item);
	            	if (item.isAsset()) {
	            		AssetLoadTask task = new AssetLoadTask(callback);
	            		trackInfoTask = task;
		            	try {
		            		// Use asset folder
		            		String assetPath = item.getUri();
		            		// Assets are opened relative to the playlist folder when the folder is
		            		// non-empty: folder "music" and URI "a.mp3" give "music/a.mp3". With
		            		// no folder, the URI is used as it is.
		            		String folder = playlist != null ? playlist.getFolder() : null; 
		            		if (folder != null && !"".equals(folder)) {
		            			assetPath = folder + "/" + assetPath;
		            		}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
			            	task.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup state is cleared and a
							// TrackInfoRefresher is posted to the handler instead of starting a
							// task.
							e.printStackTrace();
			            	trackInfoTask = null;
			            	trackInfoItem = null;
			            	if (handler != null)
			            		handler.post(new TrackInfoRefresher(this, item));
						}
	            	} else {
		            	MetadataLoader task = new MetadataLoader(callback);
		            	trackInfoTask = task;
		            	task.execute(item.getUri());
	            	}
            	}
            } else if (handler != null) {
		    	handler.post(new TrackInfoErrorNotifier(this));
            }
        	break;
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
	public void onBackPressed() {
		SessionTracker.onBackPressed(this);
		super.onBackPressed();
	}

    //
    // Options menu
    //

    /**
     * Create options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	// Inflate the menu
        MenuInflater inflater = getSupportMenuInflater();

    	// Add unique menu items first
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Create and initialize the share intent
        if (shareProviderEnabled) {
            // The share provider gets a history file and an intent built from whatever is playing
            // now.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
 	            ShareActionProvider shareProvider = (ShareActionProvider) item.getActionProvider();
 	            shareProvider.setShareHistoryFileName("share_history.xml");
 	            shareProvider.setShareIntent(createShareIntent());
 	        }
        } else {
        	// When the provider flag is off, the share item is removed; shareProviderEnabled
        	// starts false.
        	menu.removeItem(R.id.share);
        }

        // Add shared menus
        inflater.inflate(R.menu.default_options_menu, menu);

        // Remember whether we need a refresh action and keep spinning if we're refreshing
        if (needRefreshAction) {
        	// refreshItem is kept so showRefreshProgress can set its action view later, and a
        	// spinner requested before the menu existed is started now, which also clears the
        	// pending flag. Without a refresh action the item is removed and refreshItem is
        	// nulled, so the progress methods leave the menu alone.
        	refreshItem = menu.findItem(R.id.refresh);
	    	if (refreshInProgress)
	        	showRefreshProgress();
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        // Done
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle item selection
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	// The shuffle items leave handled false, so after acting they also reach
    	// ThemeHelper.handleMenuItem and then the base class.
    	boolean handled = false;

    	switch (item.getItemId()) {
    	
	    case R.id.shuffle_mode_on:
	    	setPlaylistMode(PlaylistMode.SHUFFLE, null);
	    	break;
	    	
	    case R.id.shuffle_mode_off:
	    	setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
	    	break;
	    	
	    case R.id.repeat_mode_off:
	    	// Repeat items count as handled only when a playlist exists; without one they fall
	    	// through to the global handlers.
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
			startActivity(createShareIntent());
			handled = true;
	    	break;

	    case R.id.stop:
            // Stop is sent through startService with the service's own stop action, not as a
            // direct call.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
			handled = true;
	    	break;
	    	
	    case R.id.refresh:
	    	// The list position is saved first, so bindListAdapter can restore it when the
	    	// expanded playlist arrives.
	    	saveListPosition();
	    	expandPlaylist();
			handled = true;
	    	break;
	    	
	    case R.id.goto_current_track:
	    	if (playlist != null) {
		    	AudioService svc = audioService;
	    	}
	    	
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
    	}

    	// Allow global options to be handled if we didn't handle it locally
    	return (handled ? true : (ThemeHelper.handleMenuItem(this, item) ? true : super.onOptionsItemSelected(item)));
    }

    //
    // On click
    //
    
    @Override
    public void onClick(View v) {
        // A null view is ignored before its ID is read.
        if (v == null) {
            return;
        }

    	// Which view
    	int id = v.getId();
    	
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and rebuilds its queue before
            // sending the play intent. The service then plays this list at its current index, or 0
            // without a playlist, with player type 3.
            if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.refreshPlaylist();
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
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
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // Skipping goes to the service only when it holds this playlist. Otherwise the
            // selection moves locally and the list redraws to show it, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(AdvanceReason.MANUAL);
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle_box) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, reading the current
            // mode through getPlaylistMode.
            if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
            }

        } else if (id == R.id.indicator_repeat_box) {
            // The repeat indicator reads the stored REPEAT_MODE, which setRepeatMode writes and
            // which defaults to OFF. It cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
            // stored value that is not a RepeatMode name makes valueOf throw.
            RepeatMode repeat = RepeatMode.valueOf(getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            switch (repeat) {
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

    //
    // On context item selected
    //

    /**
     * Click a context menu item
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

    	// Which item?
        int index = item.getItemId();
        // The item ID is the visible row position set in onCreateContextMenu, and the group ID
        // picks the action. Adding listOffset turns the row into a playlist index: row 3 with
        // offset 0 is index 3. An ID of -1 and unknown groups go to the base class, while every
        // known group returns true even when it did nothing.
        if (index != -1) {
        	index += listOffset;	// Menu IDs must be greater than -1
        	
	    	// And what action?
	        switch (item.getGroupId()) {
	        case RINGTONE_MENU_ID:
	        	// Each sound type acts only when its allowed flag is set; the same flag decides
	        	// whether onCreateContextMenu adds that item.
	        	if (ringtoneAllowed) {
		        	setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
	        	}
	        	break;
	        	
	        case NOTIFICATION_SOUND_MENU_ID:
	        	if (notificationAllowed) {
		        	setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	        	break;
	        	
	        case ALARM_MENU_ID:
	        	if (alarmAllowed) {
		        	setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
	        	}
	        	break;
	
	        case PLAY_MENU_ID:
	        	playTrack(index);
	            break;

	        // Group 15 runs the same playTrack path as PLAY_MENU_ID.
	        case 15:
	        	playTrack(index);
	            break;
	
	        case PAUSE_MENU_ID:
	        	// Pause acts only when the service holds this playlist and the row is its current
	        	// track. The queue is rebuilt and autoplay turned off before the pause intent is
	        	// sent.
	        	if (audioService != null && playlist != null) {
		        	boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
		        	if (isPlaying) {
		        		// Set autoplay to false so that it does not start again on position reset
		        		audioService.refreshPlaylist();
		        		audioService.setAutoPlay(false);

		        		// Pause
		        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        		startService(intent);
		        	}
	        	}
	            break;
	
	        case STOP_MENU_ID:
	        	// Stop uses the same check and the same autoplay rule as pause.
	        	if (audioService != null && playlist != null) {
		        	boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
		        	if (isPlaying) {
		        		// Set autoplay to false so that it does not start again on position reset
		        		audioService.refreshPlaylist();
		        		audioService.setAutoPlay(false);

		        		// Stop
		        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        		startService(intent);
		        	}
	        	}
	            break;
	
	        case RESET_POSITION_MENU_ID:
	        	// For the current track, playback is stopped directly, and the cached progress is
	        	// zeroed when the cache service is bound. For any other row, only the cached
	        	// progress is zeroed, and only with a bound cache service. The list redraws after
	        	// the playing branch or after a cache reset.
	        	if (audioService != null && playlist != null) {
		        	boolean isPlaying = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
		        	boolean containerLoaded = false;
		        	if (isPlaying) {
		        		// Set autoplay to false so that it does not start again on position reset
		        		audioService.refreshPlaylist();
		        		audioService.setAutoPlay(false);
		        		
		        		// Reset position
		        		audioService.stop();

		        		if (audioCacheService != null)
		        			audioCacheService.setProgress(playlist.getItemUri(index), 0);
		        		containerLoaded = true;

		        	} else {
		        		// Tell the cache service to reset the related download's progress
		        		if (audioCacheService != null) {
			        		audioCacheService.setProgress(playlist.getItemUri(index), 0);
			        		containerLoaded = true;
		        		}
		        	}
		        	
		        	// Refresh the list if the position was reset
		        	if (containerLoaded) {
			            BaseAdapter adapter = (BaseAdapter) getListAdapter();
			            if (adapter != null)
			            	adapter.notifyDataSetChanged();
		        	}
	        	}
	            break;
	
	        case SHARE_MENU_ID:
	        	// We create our own intent so that we have the title and description
	        	if (shareAllowed) {
	        		// Share builds its text with describeItem for the selected row. If that text
	        		// is empty, a listening-to line with the app title is used instead.
	        		Intent intent = null;
		            if (playlist != null) {
		            	AudioItem item2 = playlist.getItem(index);
		            	if (item2 == null) {
		            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	} else {
			            	String shareText = describeItem(item2);
			            	if (shareText.length() == 0)
			            		shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
			            	
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, shareText);
		            	}
		            	
		            } else {
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
		            if (intent != null)
			            startActivity(intent);
	        	}
	        	break;
	        	
	        case TRACK_INFO_MENU_ID:
	        	if (playlist != null) {
	            	// Track info only stores the item and shows the progress dialog;
	            	// onPrepareDialog starts the lookup from trackInfoItem.
	            	AudioItem item2 = playlist.getItem(index);
	            	if (item2 != null) {
	            		item2.getSource().isLiveStream();
	            		
	                    // Start the process
	            		trackInfoItem = item2;
	                    showDialog(DIALOG_GET_TRACK_INFO);
	            	}
	        	}
	            break;
	
	        case CACHE_FOREGROUND_MENU_ID:
	        	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	// Only cacheable, non-live items can be downloaded. With the cache service
	            	// bound the call is direct; otherwise a DOWNLOAD intent carrying the URI
	            	// starts AudioCacheService. The foreground group passes true as the last
	            	// argument and AUTOPLAY true, and the background group passes false for both.
	            	if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream()) {
		        		if (audioCacheService != null) {
		        			audioCacheService.startDownload(item2.getUri(), false, true);
		        		} else {
		                    Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
		                    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
		                    startService(intent);
		        		}
	            	}
	        	}
	            break;
	
	        case CACHE_BACKGROUND_MENU_ID:
	        	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	if (item2 != null && item2.isCacheable() && !item2.getSource().isLiveStream()) {
		        		if (audioCacheService != null) {
		        			audioCacheService.startDownload(item2.getUri(), false, false);
		        		} else {
		                    Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
		                    intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
		                    startService(intent);
		        		}
	            	}
	        	}
	            break;
	
	        case CANCEL_DOWNLOAD_ID:
	        	// Cancel needs the bound cache service; unlike download and delete, it has no
	        	// intent fallback.
	        	if (playlist != null && audioCacheService != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	if (item2 != null) {
	            		audioCacheService.cancelDownload(item2.getUri());
	            	}
	        	}
	            break;
	            
	        case DELETE_FILE:
	        	if (playlist != null) {
	            	AudioItem item2 = playlist.getItem(index);
	            	if (item2 != null) {
	            		// Delete calls the bound cache service, or else starts it with a DELETE
	            		// intent for the item's URI.
	            		if (audioCacheService != null) {
	            			audioCacheService.deleteCachedFile(item2.getUri());
	            		} else {
		                    Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
		                    intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item2.getUri());
		                    startService(intent);
	            		}
	            	}
	        	}
	            break;
	
	        default:
	        	return super.onContextItemSelected(item);
	        }
	        return true;
        } else {
        	return super.onContextItemSelected(item);
        }
    }

    //
    // On click context menu item
    //

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked row maps to playlist index listOffset + position, and negative results are
        // ignored.
        if (listOffset +position >= 0) {
	    	playTrack(listOffset +position);
        }
        super.onListItemClick(l, v, position, id);
    }

    //
    // Context menu
    //
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	// Make the base class do its job
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// Which item did we click?
    	AdapterView.AdapterContextMenuInfo itemContext = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	// The position is relative to the visible list, and listOffset converts it to a playlist
    	// index. The menu items keep the raw row as their ID, and onContextItemSelected adds the
    	// offset again.
    	int position = itemContext.position;		// Relative to the **visible** list
    	position += listOffset;

    	// Get a header title from the audio item we clicked 
    	if (playlist != null && playlist.isValidIndex(position)) {

    		// Without a valid index no items are added. A null item still gets the generic header
    		// and the sound and share items, but no track info item.
    		AudioItem item = playlist.getItem(position);
    		if (item != null)
    		{
    			menu.setHeaderTitle(item.getTitle());
    			
                // Get MP3 track info
                menu.add(TRACK_INFO_MENU_ID, itemContext.position, 0, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
    		
    		// Add item to context menu for setting it as ringtone
            if (ringtoneAllowed)
                menu.add(RINGTONE_MENU_ID, itemContext.position, 0, R.string.audio_context_menu_ringtone);
            
            // Add item to context menu for setting it as notification sound
            if (notificationAllowed)
                menu.add(NOTIFICATION_SOUND_MENU_ID, itemContext.position, 0, R.string.audio_context_menu_notification_sound);
            
            // Add item to context menu for setting it as alarm sound
            if (alarmAllowed)
                menu.add(ALARM_MENU_ID, itemContext.position, 0, R.string.audio_context_menu_alarm_sound);
            
            // Share the audio
            if (shareAllowed)
                menu.add(SHARE_MENU_ID, itemContext.position, 0, R.string.audio_context_menu_share);
    	}

    }

    //
    // Other private member functions
    //
    
    private Intent createShareIntent() {

        // Build our own share text for whatever is playing
    	String shareText = "";
    	
    	// With an active service, the text comes from its now-playing text, unless that is empty
    	// or equals the no_track string. The current item's URI is added when the item allows
    	// sharing it: title "Song" with a shareable URI gives the listening-to line, a space, then
    	// the URI. Without an active service, the playlist's current item is described instead.
    	if (audioService != null && audioService.isActive()) {
	    	
	    	// Prefer the service's title
	    	String title = audioService.getNowPlayingText();
	    	if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
	    		shareText = getString(R.string.listening_to, title);
	    	}
	    
	    	// Append item URI
	    	AudioItem item = audioService.getCurrentItem();
	    	if (item != null && item.shouldShareUri()) {
	    		if (shareText.length() > 0)
	    			shareText += " ";
	    		shareText += item.getUri();
	    	}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		shareText = describeItem(playlist.getCurrentItem());
    	}
    	
    	// Try to get one from the app if we didn't figure one out
    	if (shareText.length() == 0) {
    		// When nothing produced text, the fallback is a listening-to line naming the app.
    		shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeColor));
    	}

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        return i;
    }
    
    /**
     * Returns the mode of this screen's playlist, else the service's mode, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {

	    PlaylistMode mode = null;
        
        // Prefer current mode, service has authority
        if (mode == null) {
	        if (playlist != null)
	        	mode = playlist.getPlaylistMode();
	        else if (audioService != null)
	        	mode = audioService.getPlaylistMode();
	        else 
	        	mode = PlaylistMode.SEQUENTIAL;
        }
        
        
	    return mode;
    }

    /**
     * Gives the label for a RingtoneManager type used in error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeLabel(int ringtoneType) {
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: 
			return getString(R.string.ringtone); 
			
		case RingtoneManager.TYPE_NOTIFICATION: 
			return getString(R.string.notification_sound); 
			
		case RingtoneManager.TYPE_ALARM: 
			return getString(R.string.alarm_sound);
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
    }    
    
    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheMilliseconds) {
    	Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.LOAD", null, this, Radio56206_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMilliseconds);
        startService(intent);
    }

    /**
     * The text is stored in statusText even when no title view exists, so it reaches the saved
     * state and the receivers' no_track checks. The view is looked up once and cached until onStop
     * or playTrack clears it.
     */
    void setTrackTitle(String title)
    {
        // Remember status
    	statusText = title;
        
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
    }
    
    /**
     * If the refresh item exists, the spinner replaces it now and the pending flag is cleared.
     * Otherwise refreshInProgress records the request for onCreateOptionsMenu and for the saved
     * state.
     */
    private void showRefreshProgress() {
        // Show progress only if we have the refresh action
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // Remember to show it once the refresh action is created
        	refreshInProgress = true;
        }
    }
    
    /**
     * Restores the refresh icon and always clears the pending flag, so a later menu build does not
     * start a spinner.
     */
    void hideRefreshProgress() {
    	if (refreshItem != null)
    		refreshItem.setActionView(null);
    	refreshInProgress = false;
    }

    /**
     * The track info lookup is over: its item and task are dropped
     */
    void clearTrackInfoLoading() {
    	trackInfoItem = null;
    	trackInfoTask = null;
    }

    /**
     * A new track info dialog starts scrolled to the top
     */
    void resetTrackInfoScroll() {
    	trackInfoScrollY = 0;
    }

    /**
     * Drops the track info dialog, so the next showDialog builds its views again from the track
     * info fields
     */
    void updateTrackInfoViews() {
    	removeDialog(DIALOG_TRACK_INFO);
    }
    
    /**
     * Builds "title (album, artist, year) uri" inside the listening_to string, leaving out empty
     * parts: title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". With
     * no title, only the URI is used, without details or a second URI. With neither a title nor a
     * URI, or with a null item, an empty string is wrapped.
     */
    private String describeItem(AudioItem item) {
        String str = "";
    	if (item != null) {
    		str = item.getTitle();
	        if (str == null || str.length() <= 0) {
	        	str = item.getUri();
	        	if (str == null || str.length() <= 0)
	        		str = "";
	        	else
	        		str = item.getUri();
	        } else {
	        	String album = item.getAlbum();
	            String artist = item.getArtist();
	            String year = item.getYear();
	            boolean hasAlbum = (album != null && album.length() > 0);
	            boolean hasArtist = (artist != null && artist.length() > 0);
	            boolean hasYear = (year != null && year.length() > 0);
	            if (hasAlbum || hasArtist || hasYear) {
	            	str += " (";
	            	if (hasAlbum)	// album(, artist)(, year)
	            	{
	            		str += album;
		            	if (hasArtist)
		            		str += ", " +artist;
		            	if (hasYear)
		            		str += ", " +year;
	            	}
	            	else if (hasArtist)	// artist(, year)
	            	{
	                    str += artist;
	                	if (hasYear)
	                		str += ", " +year;
	            	}
	            	else	// If Album and Artist are blank, year must have text
	            	{
	                    str += year;
	            	}
	            	str += ")";
	            }
	            // The URI is appended, after a space, only for titled items that allow sharing it.
	            if (item.shouldShareUri()) {
	            	if (str.length() > 0)
	            		str += " ";
	            	str += item.getUri();
	            }
	        }
    	}

    	return getString(R.string.listening_to, str);
    }
    
    /**
     * Returns true only with a bound service and a playlist that matches the service's playlist;
     * the receivers and the UI update methods use it to ignore playback of other lists.
     */
    final boolean isPlayingCurrentPlaylist() {
    	return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * Bind list adapter to the list view
     */
    void bindListAdapter(ListView listView) {
        // The first bind creates a PlaylistAdapter, and later binds hand the new playlist to the
        // existing adapter, which the cast requires to be a PlaylistAdapter. The list is then
        // scrolled to row listIndex with pixel offset listTop as stored by saveListPosition,
        // defaulting to the top.
        if (listView != null) {
        	
        	// First list view build? 
        	if (getListAdapter() == null) {
	            // Attach new adapter
        		setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio56206));
        	} else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                	adapter.setPlaylist(playlist);
        	}
            
            // Restore list position from preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
	            int listIndex = prefs.getInt("listIndex", 0);
	            int listTop = prefs.getInt("listTop", 0);
	            
	            ListView view = getListView();
	            view.setSelectionFromTop(listIndex, listTop);
            }
        }
    }
    
    /**
     * Sends the manager a playlist with no tracks that carries the name, modes and owner, together
     * with the resource arrays to expand it from, and asks it to save afterwards. The spinner
     * shown here is hidden by PLAYLIST_EXPANDED or an ERROR_EXPANDING status. The local variable
     * shadows the field, which stays unchanged until the receiver replaces it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.EXPAND", null, this, Radio56206_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
				.setName(PLAYLIST_PATH)
        		.setExpandMode(ExpandMode.AUTOMATIC)
        		.setPlaylistMode(getPlaylistMode())
        		.setRepeatMode(RepeatMode.OFF)
        		.setOwner(this.getClass().getName())
        		.build();
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56206_track_files);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56206_track_titles);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56206_track_descriptions);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56206_track_types);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	        startService(intent);
	        showRefreshProgress();
        } else {
        	// If no playlist could be built, the current list is rebound, so the screen keeps
        	// showing its earlier content.
        	Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
        	bindListAdapter(getListView());	// Display what we were showing
        }
    }

    /**
     * Sends the current playlist to the manager to write under PLAYLIST_FILENAME; completion
     * arrives as PLAYLIST_SAVED, which the receiver ignores.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56206.PlaylistManager.action.SAVE", null, this, Radio56206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }
    
    /**
     * Selects the index in the playlist, then reads the item from the list adapter at the same
     * index. An adapter must be set, and its rows must line up with playlist indexes. Nothing is
     * sent when the item or the service is missing.
     */
    void playTrack(int index) {
    	// Select the track
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
    	
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        
        if (item != null && audioService != null) {
        	
        	// The service gets this playlist and a rebuilt queue with autoplay off before the play
        	// intent names the track.
        	audioService.setPlaylist(playlist);
        	audioService.refreshPlaylist();
            audioService.setAutoPlay(false);
        	
        	// Tell the audio service to start playing the correct track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset track title
            trackTitleView = null;

            // Update controls or bind
            if (!serviceBound) {
                // When no bind exists yet, the same play intent is reused to bind the service;
                // otherwise the UI refreshes at once. trackTitleView was cleared just above, so
                // the next title update looks the view up again.
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	refreshPlaybackUi();
            }
        }
    }
    
    /**
     * The checks run in order, and each failure shows a toast and stops: external storage mounted,
     * playlist present, index valid and item found, item not a live stream, and, for the ringtone
     * type only, telephony present. A device with no TelephonyManager counts as having telephony.
     * The item, playlist folder and type go to SetRingtoneService.
     */
    private void setItemAsRingtone(int index, int type) {

		// External storage available?
    	String mediaState = Environment.getExternalStorageState();
    	if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// And item exists?
    	if (playlist == null) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	// Get the item we want to set
    	AudioItem item = null;
    	if (playlist.isValidIndex(index)) 
    		item = playlist.getItem(index);
    	if (item != null) {

        	// Cannot set streams
        	if (item.getSource().isLiveStream()) {
        		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        	} else {
        		// A ringtone cannot be set on a device without telephony
        		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        		boolean hasTelephony = !(telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        		if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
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
	}
    
    /**
     * Stores the first visible row and its top pixel offset: row 5 scrolled 20 px up gives
     * listIndex 5 and listTop -20, which setSelectionFromTop restores in bindListAdapter. With no
     * child views the offset is 0. The playlist's playback state and current index are stored too,
     * and commit writes synchronously.
     */
    private void saveListPosition() {
        ListView view = getListView();

        int firstVisiblePosition = view.getFirstVisiblePosition();
        
        // Get top pixel position within list
        View child = view.getChildAt(0);
        int top = (child == null ? 0 : child.getTop());
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
	            editor.putInt("listIndex", firstVisiblePosition);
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
     * Applies the mode to this screen's playlist and to the service's playlist, since they may be
     * different objects, and stores it under PLAYLIST_MODE. The mode must not be null, because its
     * name is stored. A toast follows only for non-empty text.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {

    	// Set mode in playlist
    	if (playlist != null) {
        	playlist.setPlaylistMode(mode);
    	}
        
    	// Set mode on the playlist held by the service
    	Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
        	servicePlaylist.setPlaylistMode(mode);
        }
        
        // Get shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();

	        // Set mode
	        if (editor != null) {
	        	editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
	        }
        }
        
        // Toast
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
    }

    /**
     * Sets the mode on the service and on this screen's playlist, and stores it under REPEAT_MODE,
     * the key the repeat indicator reads in onClick to pick the next mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {

    	// Set mode on the service that holds the playlist
    	AudioService svc = audioService;
        if (svc != null) {
        	svc.setRepeatMode(mode);
        }
        
    	// Set repeat mode within playlist
    	if (playlist != null) {
        	playlist.setRepeatMode(mode);
    	}
        
        // Get shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();

	        // Set mode
	        if (editor != null) {
	        	editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
        }
        
        // Toast
        if (toastText != null && toastText.length() > 0)
        	showToast(toastText);
    }
    
    /**
     * One Toast is reused, so repeated taps replace its text instead of queueing several toasts.
     */
    private Toast toast = null;
    private void showToast(String text)
    {
    	if (text != null && text.length() > 0) {
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null) {
	    		toast.setText(text);
	    		toast.show();
	    	}
    	}
    }
    
    /**
     * The time view is found once and cached; startTimeUpdates acts only after this method has
     * found it.
     */
    void setTimeText(String text) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when show is true and the service
     * is playing this screen's playlist; play shows otherwise, so show true for another list still
     * shows play.
     */
    void updatePlayPauseButtons(boolean show) {

    	boolean showPlayer = show && isPlayingCurrentPlaylist(); 
    	
    	// Update buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
	        if (showPlayer) {
	            playButton.setVisibility(View.GONE);
	        } else {
	            playButton.setVisibility(View.VISIBLE);
	        }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
	        if (showPlayer) {
	            pauseButton.setVisibility(View.VISIBLE);
	        } else {
	            pauseButton.setVisibility(View.GONE);
	        }
        }
    }

    /**
     * Start the time updates and show the elapsed time
     */
    void startTimeUpdates() {
        // This needs both the ticker and the cached time view. It stops the blinking started by
        // stopTimeUpdates and makes the time visible.
        if (timeUpdater != null && currentTimeView != null) {
            timeUpdater.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stop the time updates
     */
    void stopTimeUpdates() {
        // Pausing switches the ticker to blinking instead of hiding the time.
        if (timeUpdater != null) {
            timeUpdater.startBlinking();
        }
    }

    /**
     * Reset the seek bar and the elapsed time
     */
    void resetTimeDisplay() {
        // Looks the seek bar up again if onStop cleared it, then sets both the bar and the time to
        // zero.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Whether the cache service holds a downloaded file for the URI
     */
    boolean isFileCached(String uri) {
        // Returns false without a cache service or for a null or empty URI. Otherwise it checks
        // whether a file exists at the path the cache service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /** Whether the key is the track the audio service has in use; the cache tasks keep its file. */
    boolean isTrackInUse(String key) {
        // Compares the key with the URI of the service's current item by string equality; returns
        // false with no service or no current item.
        AudioItem item = audioService != null ? audioService.getCurrentItem() : null;
        return item != null && item.getUri().equals(key);
    }

    /** The cache service was lost: the screen drops its reference to it. */
    void resetCacheState() {
        audioCacheService = null;
    }
    
    /**
     * Does nothing unless the service plays this screen's playlist. The title is taken from the
     * service only while the title view is not cached yet. A position of -1 and an inactive
     * service both show 0:00. While audio plays, timeUpdateRunnable is posted on the time view to
     * run after 1000 ms.
     */
    final void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
        	if (audioService.isActive()) {

        		if (trackTitleView == null)
        			setTrackTitle(audioService.getNowPlayingText());
        		
	            int pos = audioService.getPosition();
	            if (pos != -1) {
	                String sTime = DurationFormat.formatMillis(pos);
	                setTimeText(sTime);
	            } else {
	            	setTimeText("0:00");
	            }
	            
	            // If the audio is still playing keep updating the views
	            if (audioService.isPlaying() && currentTimeView != null) {
	                currentTimeView.postDelayed(timeUpdateRunnable, 1000);
	            }
        	} else {
        		setTimeText("0:00");
        	}
            
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
	/**
	 * Hands newPlaylist to the service while keeping the service's current track. When the
	 * service's list is not identical to this screen's, it must at least match newPlaylist, or the
	 * method returns without changing anything. The index is the service's current index, unless
	 * that is -1 or no longer points at the service's current item; then the item is searched in
	 * newPlaylist with indexOf and then indexOfUri, and only a valid result is applied.
	 */
	void syncServicePlaylist(Radio56206 activity, Playlist newPlaylist) {

		// Make sure the audio service has the right list
    	if (audioService != null && newPlaylist != null) {

	    	// Make sure the track is playable
	    	Playlist servicePlaylist = audioService.getPlaylist();
	    	// A service without a playlist simply receives newPlaylist. Otherwise the service's
	    	// playback state is copied into newPlaylist before it is set and the queue rebuilt.
	    	if (servicePlaylist != null) {

	    		Playlist.prepareComparison();
	    		
	    		// Lists or playlists differ?
	    		if (!servicePlaylist.isIdentical(activity.playlist)) {
		    		int index = -1;
		    		
			    	// Service and activity playlists may not match if the activity is created first
		    		if (!servicePlaylist.matches(newPlaylist)) {
		    			
		            	// Do not do anything until the lists are the same
		    			return;
		    			
			    	} else {

			    		// Preserve current index
			    		index = servicePlaylist.getCurrentIndex();
			    		if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
			    			AudioItem item = audioService.getCurrentItem();
			    			if (item != null) {
				            	index = newPlaylist.indexOf(item);
				            	
				            	// Fall back to matching by URI
				            	if (index == -1)
				            		index = newPlaylist.indexOfUri(item.getUri());
				            } else {
			            		index = -1;
			            	}
			    		}
			    		if (newPlaylist.isValidIndex(index))
			    			newPlaylist.setCurrentIndex(index);
			    	}
	    		}
	    		    		
	    		// Restore state
	    		newPlaylist.setPlaybackState(audioService.getState());
	    	}
	    	
	    	// Set playlist
	    	audioService.setPlaylist(newPlaylist);
		    	
			// Reset queue to pick up new index and/or same indexes need rebuild
	        audioService.refreshPlaylist();
    	}
	}
	
	//
	// Private data members
	//

	PendingLoader 						playlistTask;
	
	/**
	 * The playlist shown in the list. It is null until one is built or loaded, and
	 * PlaylistManagerReceiver replaces it when the manager delivers one.
	 */
	Playlist 							playlist;

	/**
	 * Each receiver field is non-null only between onStart and onStop.
	 */
	private Radio56206$PlaylistManagerReceiver 	playlistManagerReceiver;
	private Radio56206$AudioServiceReceiver 	audioServiceReceiver;
	private Radio56206$SetRingtoneReceiver 	setRingtoneReceiver;
    /**
     * -1 means the theme colour has not been read yet; onCreate reads it from ThemeHelper only in
     * that case.
     */
    int				 					themeColor = -1;
	
	private PlayerType 					playerType = PlayerType.STREAM;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private AltCacheSyncTask	loadTask;

	/**
	 * Track info dialog state, saved and restored across recreation and copied into the dialog by
	 * onPrepareDialog.
	 */
	boolean			showingTrackInfo;
	TrackInfoTask	trackInfoTask;
	String			trackInfoTitle;
	String			trackInfoAlbum;
	String			trackInfoArtist;
	String			trackInfoYear;
	String			trackInfoShoutcast;
	String			trackInfoDescription;
	/**
	 * The item whose info is being looked up. Non-null means a lookup is pending, which onCreate
	 * treats as a dialog about to open.
	 */
	AudioItem		trackInfoItem;
	int				trackInfoScrollY;
	
	private View 	trackInfoView;
	
	/**
	 * Null when the menu has no refresh action; refreshInProgress then holds a pending spinner
	 * request.
	 */
	private MenuItem refreshItem;
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps a refresh action; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;	
	
	private boolean playlistExpandable;
	
	private Parcelable listState;
	private boolean configChanging;	

	/**
	 * Added to visible row positions to get playlist indexes. No code in this class assigns it, so
	 * it stays 0 and rows equal indexes.
	 */
	private int listOffset;

	/**
	 * The last text set through setTrackTitle, kept even when no title view exists.
	 */
	String 			statusText;
	/**
	 * Views looked up lazily and cached; onStop clears seekBar and trackTitleView.
	 */
	TextView 		currentTimeView;
	SeekBar			seekBar;
	private TextView trackTitleView;
	private ImageView frostingView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;

	// Audio and cache services
	AudioService 		audioService;
	/**
	 * onStop clears both flags on unbind, and bindRequested alone marks a bind in flight.
	 */
	boolean 			serviceBound = false;
	private boolean 	bindRequested = false;
	/**
	 * Null when the cache service is not connected; cache actions then fall back to service
	 * intents, and resetCacheState also clears it.
	 */
	AudioCacheService 	audioCacheService;
	
	// Context menu: Which menu items do we have?
	private boolean ringtoneAllowed		= false;
	/**
	 * Context menu switches: ringtone, notification and alarm start off and share starts on.
	 * onCreateContextMenu and onContextItemSelected both check them.
	 */
	private boolean notificationAllowed	= false;
	private boolean alarmAllowed		= false;
	private boolean shareAllowed		= true;
	private boolean shareProviderEnabled = false;

	boolean 					cacheEnabled;
	boolean 					showAlbumArt		= false;

    /**
     * Ticker that drives the playback indicator
     */
    ProgressTicker timeUpdater = new ProgressTicker(new BlinkIndicator(this));

    /**
     * Update the elapsed time and seek bar
     */
    Runnable timeUpdateRunnable = new PlaybackProgressUpdater(this);

    /**
     * Handler for posting track info results to the UI thread
     */
    private final Handler 		handler = new Handler();

    /**
     * Connections to the audio service and the audio cache service
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    /**
     * Both connections hold this screen; audioConnection is the one passed to bindService and
     * unbindService.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
    
}

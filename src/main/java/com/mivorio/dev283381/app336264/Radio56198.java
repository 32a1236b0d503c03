/*
 * A list screen for one fixed radio playlist: it builds or loads the playlist, shows it in a
 * ListView and drives a bound AudioService with start intents for play, pause, stop, previous and
 * next. onStart binds the service and registers three receivers that write service and
 * playlist-manager results back into fields here; onStop saves, unbinds and unregisters them, so
 * the receivers only run between those calls. Expandable playlists go through the playlist manager
 * service, loading first and expanding on failure, while others are built at once from resource
 * arrays. Track info is fetched by a background task started from dialog 3 and shown in dialog 2.
 * Shuffle and repeat modes are mirrored into the screen's playlist, the service and shared
 * preferences.
 */
package com.mivorio.dev283381.app336264;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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

public class Radio56198 extends SherlockListActivity implements View.OnClickListener {
    private Radio56198$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTaskTwo backgroundTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved in onSaveInstanceState while the dialog shows
     * and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * Track-info texts shown by dialog 2; a null or empty field hides its heading, line and text
     * there. All are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; a non-null value is saved as GettingTrackInfo
     * so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running track-info task, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackLoadTask;
    /**
     * True when the playlist comes from the playlist manager; gates saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Set while a configuration change retains this instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state held from onRestoreInstanceState until onResume applies it to the list.
     */
    private Parcelable listState;
    /**
     * Refresh menu item; null before the options menu is built and when the refresh action is
     * removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before refreshItem existed, so onCreateOptionsMenu can show
     * it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to get playlist indexes; it keeps its default 0 in this class, so
     * list position and playlist index are equal.
     */
    private int positionOffset;
    /**
     * Screen's playlist; replaced by the playlist manager receiver as well as built in onCreate.
     */
    Playlist playlist;
    PendingLoader pendingLoader;
    /**
     * Seek bar, found lazily and set to null in onStop so the next lookup finds the current view.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageView artView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last title passed to setTrackTitle; receivers compare it with the no-track text and it is
     * saved as StatusText.
     */
    String statusText;
    /**
     * Bound audio service; null-checked before most uses and set to null in onDestroy.
     */
    AudioService audioService;
    private Radio56198$AudioServiceReceiver audioServiceReceiver;
    boolean ready;
    /**
     * When null, cache actions fall back to start intents for AudioCacheService; resetCacheState
     * sets it to null.
     */
    AudioCacheService audioCacheService;
    private Radio56198$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means not read yet; onCreate reads the theme color once and onStart reapplies it to the
     * action bar.
     */
    int accentColor = -1;
    private PlayerType playerType;
    private Toast toast;
    /**
     * bindRequested keeps onStart and playTrack from binding a second time while a bind is
     * pending; onStop clears both flags after unbinding.
     */
    boolean serviceBound;
    private boolean bindRequested;
    /**
     * These three flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; they stay false in this class.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Controls the share action in the options menu; it stays false here, so the share item is
     * removed.
     */
    private boolean showShareAction;
    boolean flag;
    /**
     * Posts dialog follow-up runnables from onPrepareDialog onto the main thread.
     */
    private final Handler handler;
    private ServiceConnection audioConnection;
    private ServiceConnection playlistConnection;
    /**
     * Drives the blinking time text while paused; startTimeBlink and stopTimeBlink control it.
     */
    ProgressTicker progressTimer;
    /**
     * Posted one second after refreshPlaybackUi while the service plays.
     */
    Runnable progressUpdater;

    /**
     * The service connections, ticker and updater are created once per instance and reused across
     * each bind and unbind cycle.
     */
    public Radio56198() {
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = false;
        this.flag = false;
        this.handler = new Handler();
        this.audioConnection = new AudioServiceConnectionTwo(this);
        this.playlistConnection = new CacheServiceConnectionTwo(this);
        this.progressTimer = new ProgressTicker(new BlinkRunnableTwo(this));
        this.progressUpdater = new ProgressUpdaterTwo(this);
    }

    /**
     * Builds the listening_to string for an item: the title plus a bracketed list of whichever of
     * album, artist and year are non-empty. For title "Song" with artist "Band" and year "1999"
     * but no album, the label is "Song (Band, 1999)". An untitled item falls back to its URI, and
     * a null item to an empty label.
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String label;
        if(audioItem != null) {
            label = audioItem.getTitle();
            if(label != null && label.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String year = audioItem.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is only added when at least one detail is present, so a bare title
                // stays as it is.
                if(hasAlbum || hasArtist || hasYear) {
                    String details = label + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasArtist) {
                        details = details + artist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details = details + year;
                    }
                    label = details + ")";
                }

                // Items that allow sharing their URI get it appended after a space; the label is
                // non-empty here because the title is.
                if(audioItem.shouldShareUri()) {
                    if(label.length() > 0) {
                        label = label + " ";
                    }
                    label = label + audioItem.getUri();
                }
            } else {
                // An untitled item uses its URI once, without the shouldShareUri suffix.
                String uri = audioItem.getUri();
                if(uri != null && uri.length() > 0) {
                    label = audioItem.getUri();
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }

        return this.getString(R.string.listening_to, label);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and telephony when the type is ringtone; each failure shows a long toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and replies by
     * broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // "mounted" is Environment.MEDIA_MOUNTED; the storage check comes before the playlist
        // checks.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }

                if(item != null) {
                    if(item.getSource().isLiveStream()) {
                        // getTypeLabel throws for any type other than 1, 2 or 4; callers here pass
                        // only those.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(ringtoneType)), 1).show();
                    } else {
                        boolean hasPhone = true;
                        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
                        // getPhoneType 0 is PHONE_TYPE_NONE, a device with no telephony; only type
                        // 1, the ringtone, is refused then, while notification and alarm sounds
                        // still proceed.
                        if(telephonyManager != null && telephonyManager.getPhoneType() == 0) {
                            hasPhone = false;
                        }

                        if(!hasPhone && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                            intent.putExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(ringtoneType)), 1).show();
        }

    }

    /**
     * Asks the playlist manager to read the saved JSON file; the answer comes back to the receiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 hours in
     * milliseconds, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.LOAD", null, this, Radio56198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56198" + "_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * receivers' notifyDataSetChanged calls reach the same adapter. It then restores the scroll
     * saved by savePosition; a null list view skips both steps.
     */
    void setupList(ListView listView) {
        if(listView != null) {
            if(this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio56198));
            } else {
                // The cast assumes the adapter set here is a PlaylistAdapter.
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's private file; with no saved keys the list goes to
            // row 0 with no offset.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist, which can be
     * different objects, and stores it under PLAYLIST_MODE; a non-empty message is shown as a
     * toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously before the toast is shown.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * Sets the mode on the service and the screen's playlist and stores it under REPEAT_MODE,
     * which is where the repeat button reads the current mode from.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showMessage(message);
        }

    }

    /**
     * One Toast is reused, so rapid messages replace the shown text rather than queuing; duration
     * 0 is LENGTH_SHORT.
     */
    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Pause shows only while playing and the service holds this screen's playlist; in every other
     * case play shows, so one of the two is visible. Buttons are found lazily because they live in
     * the layout inflated from the controls stub.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True only when the cache service is bound and a file exists at the path it maps the URI to;
     * a null or empty URI gives false without asking the service.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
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
     * Makes the index current, installs the playlist in the service and sends the play action with
     * that index. When the service is not bound yet it binds with the same intent; when bound it
     * refreshes the UI at once.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter lookup needs the index to be within the adapter's range; a null item or a
        // missing service leaves only the index change from above.
        if((AudioItem)this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", index);
            this.startService(intent);
            // refreshPlaybackUi sets the title only while this reference is null, so clearing it
            // makes the next refresh show the new track's text.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.bindRequested = true;
                // Flag 1 is BIND_AUTO_CREATE; bindRequested stops onStart from binding again
                // meanwhile.
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }

    }

    // Hands the newly loaded playlist to the service, keeping the service's current track selected.
    void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                // Must run before the isIdentical/matches checks below.
                Playlist.prepareComparison();
                // When the service's playlist is identical to the screen's, the index carry-over
                // is skipped and only the playback state is copied.
                if(!current.isIdentical(this.playlist)) {
                    // A service playlist that does not match the new one is left alone: the method
                    // returns without installing anything.
                    if(!current.matches(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's index is trusted only when it points at the item actually
                    // playing; otherwise that item is looked up in the new list, first as an
                    // object, then by URI. For example, service index 3 whose item now sits at 5
                    // in the new list sets index 5.
                    if(index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A result of -1 or an index out of range leaves the new playlist's own
                    // current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the new playlist's rows show what is playing.
                newPlaylist.setPlaybackState(this.audioService.getState());
            }

            // Also reached when the service had no playlist, so the new one is installed then.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }
    }

    /**
     * The time view is found on first use; when the layout has none the text is dropped.
     */
    void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Codes 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
     * anything else throws.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch(ringtoneType) {
        case 1:
            label = this.getString(R.string.ringtone);
            break;
        case 2:
            label = this.getString(R.string.notification_sound);
            break;
        case 4:
            label = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
    }

    /**
     * statusText changes even when no title view exists, so receivers and saved state see the
     * latest title.
     */
    void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Sends the playlist manager an empty playlist with the screen's name, shuffle mode and owner,
     * plus the four track resource arrays, the JSON filename and SAVE_AFTER_EXPANDING; progress
     * shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.EXPAND", null, this, Radio56198_PlaylistManager.class);
        // Repeat is OFF here too, matching the receiver, while the shuffle mode is taken from
        // getPlaylistMode.
        Playlist newPlaylist = new PlaylistBuilder(this).setName("Radio56198/radio_playlist_336264_283381_56198")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                .setOwner(this.getClass().getName()).build();
        if(newPlaylist != null) {
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", newPlaylist);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio56198_track_files);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio56198_track_titles);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio56198_track_descriptions);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio56198_track_types);
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56198" + "_playlist.json");
            intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgress();
        } else {
            // If the builder gives nothing, a long toast is shown and the list is set up again
            // with the current playlist.
            Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
            this.setupList(this.getListView());
        }

    }

    /**
     * Prefers the activity's playlist, then the service's, and returns SEQUENTIAL when neither is
     * there.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the list scroll as the first visible row and that row's pixel top, e.g. row 12
     * scrolled 30 pixels up gives listIndex 12 and listTop -30, which setupList passes to
     * setSelectionFromTop. Playback state and current index are also stored when a playlist
     * exists.
     */
    void savePosition() {
        int firstVisible = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        // An empty list has no child, so the top falls back to 0.
        int top = firstChild == null ? 0 : firstChild.getTop();

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * Central test used by receivers, buttons and refreshPlaybackUi to tell whether the service is
     * playing this screen's playlist.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * The share text comes from the service's now-playing text unless it is the no-track text,
     * with the item's URI appended when it allows sharing. With no active service it comes from
     * the playlist's current item, and with neither it falls back to the app title.
     */
    private Intent createShareIntent() {
        String text = "";
        if(this.audioService != null && this.audioService.isActive()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem item = this.audioService.getCurrentItem();
            if(item != null && item.shouldShareUri()) {
                if(text.length() > 0) {
                    text = text + " ";
                }

                text = text + item.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            // formatTrackLabel's result already includes the listening_to wording, so it is used
            // as it is.
            text = this.formatTrackLabel(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.accentColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * Does nothing until the time view has been found by setTimeText or resetProgress; the view is
     * made visible after the blink stops.
     */
    void stopTimeBlink() {
        if(this.progressTimer != null && this.timeCurrentView != null) {
            this.progressTimer.stopBlinking();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * When the menu is not built yet the request is recorded, and onCreateOptionsMenu replays it.
     */
    private void showProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Clears the pending request too, so a later menu build does not show progress.
     */
    final void hideProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * The seek bar reference is set to null in onStop, so it is found again here before being
     * zeroed.
     */
    void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * Acts only for this screen's playlist. With an active service the time comes from its
     * position, -1 giving 0:00, and the updater is posted one second later while playing; an
     * inactive service shows 0:00. The buttons then follow isPlaying.
     */
    final void refreshPlaybackUi() {
        if(this.audioService != null && this.isPlayingPlaylist()) {
            if(this.audioService.isActive()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if(position != -1) {
                    this.setTimeText(DurationFormat.formatMillis(position));
                } else {
                    this.setTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Writes the current playlist to the same JSON filename that loadPlaylist and expandPlaylist
     * use.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.action.SAVE", null, this, Radio56198_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME", "Radio56198" + "_playlist.json");
        intent.putExtra("com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST", this.playlist);
        this.startService(intent);
    }

    void startTimeBlink() {
        if(this.progressTimer != null) {
            this.progressTimer.startBlinking();
        }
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

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play installs this screen's playlist in the service first, so pressing play
                    // after another playlist played switches the service back; index 0 is sent
                    // when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refreshPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop are sent whichever playlist the service holds.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                // While the service plays this list it moves the track; otherwise only the
                // playlist's current index moves and the list redraws, without starting playback.
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if(this.playlist != null) {
                    this.playlist.moveToNext(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Toggles: SEQUENTIAL turns shuffle on, and any other mode turns it off.
                if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if(id == R.id.indicator_repeat_box) {
                // repeatMode comes from the stored REPEAT_MODE, so this button cycles OFF,
                // ONE_TRACK and ALL_TRACKS.
                SharedPreferences preferences = this.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", MODE_PRIVATE);
                String savedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // valueOf throws on an unknown stored name; with nothing stored the mode counts as
                // OFF, so the first press selects ONE_TRACK.
                RepeatMode repeatMode = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
                switch(repeatMode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // The item id carries the list position set in onCreateContextMenu and the group id picks
        // the action; -1 items go straight to the superclass.
        int itemId = menuItem.getItemId();
        boolean handled;
        if(itemId != -1) {
            // With positionOffset at 0, list row 4 maps to playlist index 4.
            int index = this.positionOffset + itemId;
            switch(menuItem.getGroupId()) {
            // Groups 1 to 3 map to ringtone types 1, 2 and 4, and each checks its enabled flag
            // again.
            case 1:
                if(this.ringtoneEnabled) {
                    this.setAsRingtone(index, 1);
                }
                break;
            case 2:
                if(this.notificationEnabled) {
                    this.setAsRingtone(index, 2);
                }
                break;
            case 3:
                if(this.alarmEnabled) {
                    this.setAsRingtone(index, 4);
                }
                break;
            // Shares the chosen row's label rather than the now-playing text that
            // createShareIntent uses.
            case 4:
                if(this.shareEnabled) {
                    Intent shareIntent;
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if(item != null) {
                            String label = this.formatTrackLabel(item);
                            String shareText = label.length() == 0
                                    ? this.getString(R.string.listening_to, ThemeHelper.getAppTitle(this, this.accentColor)) : label;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        shareIntent = null;
                    }

                    if(shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows dialog 3; its onPrepareDialog starts the fetch that
                // fills dialog 2.
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if(item != null) {
                        item.getSource().isLiveStream();
                        this.trackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 differ only in the autoplay flag. A bound cache service downloads
            // directly; otherwise a DOWNLOAD intent starts the service. Live streams and
            // non-cacheable items are skipped.
            case 11:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if(item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.getUri(), false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if(item != null && item.isCacheable() && !item.getSource().isLiveStream()) {
                        if(this.audioCacheService != null) {
                            this.audioCacheService.startDownload(item.getUri(), false, false);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                            intent.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if(this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if(item != null) {
                        this.audioCacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row.
            case 14:
                this.playTrack(index);
                break;
            case 15:
                this.playTrack(index);
                break;
            case 16:
                // Groups 16 and 17 act only on the current row of the playlist the service is
                // playing.
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.refreshPlaylist();
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.refreshPlaylist();
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // Stops the service when the row is the current track being played, and resets the
                // cached progress to 0 when the cache service is bound; the list redraws only when
                // one of those happened.
                if(this.audioService != null && this.playlist != null) {
                    boolean changed;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.audioService.stop();
                        if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    } else if(this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUri(index), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if(changed) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if(this.playlist != null) {
                    AudioItem item = this.playlist.getItem(index);
                    if(item != null) {
                        if(this.audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the URI.
                            this.audioCacheService.deleteCachedFile(item.getUri());
                        } else {
                            Intent intent = new Intent("com.mivorio.dev283381.app336264.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", item.getUri());
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return here, skipping the handled flag below.
                return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The radio controls are inflated into the stub; setInflatedId(-1) is View.NO_ID, so the
        // inflated root keeps the id from its own layout. The stub is hidden if inflation gives
        // nothing.
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            // Play, pause and stop route through onClick, which sorts them by view id.
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The theme color is read only while the field still holds -1.
        if(this.accentColor == -1) {
            this.accentColor = ThemeHelper.getThemeColor(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ThemeHelper.setHomeEnabled(actionBar, false);
            ThemeHelper.applyTheme(actionBar, this.accentColor);
        }

        ListView listView = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            // Half-transparent dark grey (0x7F333333).
            frosting.setBackgroundColor(2134061875);
        }

        boolean restoringTrackInfo;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track-info fetch was pending or the info dialog was showing.
            restoringTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view so the screen shows it before any broadcast
            // arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is started.
        if(!Radio56198_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio56198_track_types, R.array.Radio56198_track_files);
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // A fresh start loads with a 24-hour maximum age; restoring track info passes 0
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the resource arrays and never go
                // through the manager.
                this.playlist = new PlaylistBuilder(this).setName("Radio56198/radio_playlist_336264_283381_56198")
                        .addTracks(this, R.array.Radio56198_track_files, R.array.Radio56198_track_titles,
                                R.array.Radio56198_track_descriptions, R.array.Radio56198_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF)
                        .setOwner(this.getClass().getName()).build();
                this.setupList(listView);
            }
        } else {
            if(savedInstanceState == null) {
                // Without saved state the flags are worked out again from the resource arrays.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio56198_track_types, R.array.Radio56198_track_files);
            }

            // A running expansion shows progress, or records it for the menu to show later.
            if(Radio56198_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        SessionTracker.onCreate(this);
        AppInitializer.initialize(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // ListView rows supply AdapterContextMenuInfo, so the cast holds for the list registered
        // in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + this.positionOffset;
        // No menu entries are added for an index outside the playlist.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The row position is stored as the item id, which onContextItemSelected turns
                // back into an index.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case 0:
            // The dialog ids are fixed here: 2 shows track info and 3 shows the progress while
            // info is fetched.
            dialog = DialogFactory.create(this);
            break;
        case 2:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DismissFlagOnClick(this))
                    .setOnCancelListener(new DismissFlagOnCancel(this)).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to CancelTaskListenerTwo with this activity.
            progressDialog.setOnCancelListener(new CancelTaskListenerTwo(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share provider gets its intent when the menu is built; with showShareAction false
        // the share item is removed instead.
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(this.createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when a refresh action is needed, and a progress request
        // recorded earlier is shown now.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.startProgressWhenReady) {
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        SessionTracker.onDestroy(this);
        super.onDestroy();
        // Unbinding happens in onStop; here the track-info task is cancelled and references are
        // dropped.
        AudioService service = this.audioService;
        if(this.trackLoadTask != null) {
            this.trackLoadTask.cancel(true);
            this.trackLoadTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if(this.artView != null) {
            // Both the image and the background are cleared before the view reference is dropped.
            this.artView.setImageDrawable(null);
            this.artView.setBackgroundDrawable(null);
            this.artView = null;
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = this.positionOffset + position;
        // Negative indexes are ignored; the superclass is called in every case.
        if(index >= 0) {
            this.playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Shuffle items return false so ThemeHelper and the superclass still see them; repeat
        // items count as handled only when a playlist exists.
        switch(menuItem.getItemId()) {
        case R.id.stop:
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            this.savePosition();
            this.expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            this.startActivity(this.createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.goto_current_track:
            // This item shows the no-current-track toast and reports itself handled.
            if(this.playlist != null) {
                AudioService service = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, 1).show();
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        // Short-circuits: ThemeHelper and the superclass only see items not handled above.
        return handled || ThemeHelper.handleMenuItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        SessionTracker.pauseSession();
        SessionTracker.onPause(this);
        super.onPause();
        // The scroll is saved on every pause so setupList can restore it later.
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills its fields only while showingTrackInfo is set and its view exists. Each
        // of the artist, album, year, shoutcast and description sections is shown with its heading
        // and line when its text is non-empty, and all three are hidden otherwise.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty title still shows the title row, with the no-title text.
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(8);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll runnable is posted to the scroll view rather than run at
                        // once, and only when there is a description.
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new ScrollRunnableTwo(this, scrollView));
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 picks the fetch task: live streams by URI, assets through an
            // AssetFileDescriptor, and other items through MetadataLoader by URI. The task is kept
            // in trackLoadTask so onDestroy can cancel it.
            AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.getSource().isLiveStream()) {
                    this.trackInfoItem = item;
                    StreamStatusCallbackOne streamCallback = new StreamStatusCallbackOne(this, item);
                    ItemLoadTask streamTask = new ItemLoadTask(streamCallback);
                    this.trackLoadTask = streamTask;
                    streamTask.execute(new String[]{item.getUri()});
                } else {
                    this.trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if(item.isAsset()) {
                        AssetLoadTask assetTask = new AssetLoadTask(callback);
                        this.trackLoadTask = assetTask;

                        try {
                            String uri = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // A folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder uses the URI as it is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the task and item are cleared and
                            // ShowTrackInfoRunnable is posted with the item.
                            e.printStackTrace();
                            this.trackLoadTask = null;
                            this.trackInfoItem = null;
                            if(this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoader metadataTask = new MetadataLoader(callback);
                        this.trackLoadTask = metadataTask;
                        metadataTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if(this.handler != null) {
                // With no item the unable-to-get-info runnable is posted instead.
                this.handler.post(new UnableToGetInfoRunnable(this));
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
        // On return to a stopped screen an expandable playlist is refreshed: status EXPANDED runs
        // expansion again and SAVED reloads with a 24-hour maximum age; other statuses leave the
        // playlist.
        if(this.playlistIsExpandable) {
            SessionTracker.restartSession();
            PlaylistStatus status = Radio56198_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, by which time the list has its adapter.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The restored state is applied once and then cleared.
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        SessionTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here mirror those read back in onCreate and onRestoreInstanceState.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing; otherwise the last
        // stored value is kept.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SessionTracker.onStart(this);
        ThemeHelper.applyTheme(this.getSupportActionBar(), this.accentColor);
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor pending; onStop clears both flags so the next onStart
        // binds again.
        if(!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev283381.app336264.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register twice; onStop sets them back to null.
        if(this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev283381.app336264.broadcast.ERROR");
            // The DEFAULT category is added to each filter alongside its actions.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio56198$AudioServiceReceiver(this);
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev283381.app336264.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio56198$SetRingtoneReceiver(this);
            if(this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev283381.app336264.Radio56198.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio56198$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Brings the title, time and buttons up to date with a service that may already be bound.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding it.
        if(this.playlistIsExpandable && !Radio56198_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.backgroundTask != null) {
            this.backgroundTask.cancel(true);
            this.backgroundTask = null;
        }

        // Unbinding before unregistering means no receiver or connection callback outlives the
        // stopped screen.
        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // View references are dropped so the next lookups find current views; hideProgress also
        // clears any pending progress request.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideProgress();
        SessionTracker.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = this.audioService;
    }
}

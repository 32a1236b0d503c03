/*
 * Runs the jobs of four further radio screens end to end under Robolectric: listing stations,
 * playback controls, option items, track info lookups, sharing, saving and loading the playlist,
 * recreating the screen, and blinking the time while playback is paused. Every test follows the
 * same order: it acts on the screen, runs the queued services with runServices(), and then reads
 * the screen, the audio service, the dialogs, the toasts or the preferences. The shared fields
 * service, app and STATIONS and the helpers come from ScreenHost. Unlike the tests of the previous
 * screens, these assertions pin the English text of toasts and share messages.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the radio screens 56213 and 56216 (expandable: a playlist file among the stations)
 * and 56215 and 56217 (static: two streams), each run from the screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens9Test extends ScreenHost {
    // The list shows the stations, built at once on a static screen, without a refresh item.
    @Test
    public void staticScreenListsItsStationsAtOnce() throws Exception {
        // The static screen is built with setup() directly, so the list has to be full without any
        // service being run.
        assertListsItsStationsAtOnce(Robolectric.buildActivity(Radio56215.class).setup().get());
    }

    // An expandable screen's playlist manager expands the playlist file and the list shows it.
    @Test
    public void expandableScreenListsTheExpandedStations() throws Exception {
        assertListsTheExpandedStations(Robolectric.buildActivity(Radio56213.class).setup().get());
    }

    // Play from a row and from the play button, the title, buttons and time follow; pause and stop.
    @Test
    public void playPauseAndStop() throws Exception {
        Radio56217 screen = start(Radio56217.class).get();
        // Row 1 is stream2. While it plays, the play button is hidden and pause is shown.
        shadowOf(screen.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // No looper time passed between the first play and the pause, so the "0:02" below comes
        // only from the 2 s after playing resumes.
        screen.findViewById(R.id.play).performClick();
        runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stop resets the time to "0:00" and the seek bar to 0, and brings back the play button.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Prev / next and the indicators from the layout; the options items.
    @Test
    public void prevNextIndicatorsAndOptions() throws Exception {
        Radio56215 screen = start(Radio56215.class).get();
        shadowOf(screen.getListView()).performItemClick(0);
        runServices();
        screen.findViewById(R.id.next).performClick();
        runServices();
        // Here next and prev are checked through the service's current address: stream2 after next
        // and stream1 after prev, with playback still running.
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(STATIONS + "stream1", service.getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, service.getState());

        // Clicking the shuffle indicator takes effect at once. The mode is read through the
        // service's playlist here and through screen.playlist below, and both must agree.
        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, service.getPlaylist().getPlaylistMode());
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

        option(screen, R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, service.getPlaylist().getPlaylistMode());
        option(screen, R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        option(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        option(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        option(screen, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
        // The repeat mode is persisted under REPEAT_MODE in the private preferences file named
        // after AudioActivity, stored as the enum's name, so "OFF" follows repeat_mode_off.
        assertEquals("OFF", app.getSharedPreferences("com.mivorio.dev283381.app336264.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Going to the current track shows this toast here even though a station was played
        // earlier in the test.
        option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        option(screen, R.id.stop);
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    // Track info of a live station shows its stream server's status.
    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        Radio56213 screen = start(Radio56213.class).get();
        contextItem(screen, 2, "Track info");
        // Row 2 is "Local Radio Two". The status text begins with the online line and carries the
        // bitrate.
        finish(screen.infoTask);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(R.id.title_text).startsWith("Local Radio Two"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        // Once the lookup has shown its dialog, the screen clears both the task and the item it
        // looked up, so nothing is left for a recreate to resume.
        assertNull(screen.infoTask);
        assertNull(screen.trackInfoItem);
    }

    // A failed lookup still opens the dialog with the station's own title, without a status.
    @Test
    public void failedStatusLookupShowsTheStationOnly() throws Exception {
        Radio56216 screen = start(Radio56216.class).get();
        stopRadio();
        contextItem(screen, 2, "Track info");
        // With the radio stopped, the task still ends by opening the dialog, with the title alone
        // and no status view.
        finish(screen.trackInfoTask);
        assertEquals("Local Radio Two", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Without an item to look up, the progress dialog gives way to the error toast.
    @Test
    public void lookupWithoutAnItemShowsTheErrorToast() throws Exception {
        Radio56217 screen = start(Radio56217.class).get();
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog 3 is removed rather than left hidden, so the activity no longer
        // holds a dialog under that id.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    // Share from the context menu sends the station's name.
    @Test
    public void shareSendsTheStation() throws Exception {
        Radio56216 screen = start(Radio56216.class).get();
        contextItem(screen, 2, "Share");
        // The share is started from the screen itself, so it is taken from the screen's own queue
        // of started activities.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Local Radio Two " + STATIONS + "stream2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Refresh expands again; the playlist saved on stop is loaded on the next start.
    @Test
    public void refreshAndTheSavedPlaylistOnTheNextStart() throws Exception {
        ActivityController<Radio56216> first = start(Radio56216.class);
        // option returns whether the item was handled, and refresh must be handled on an
        // expandable screen.
        assertTrue(option(first.get(), R.id.refresh));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        runServices();
        assertEquals(3, first.get().getListView().getCount());
        first.pause().stop().destroy();
        runServices();
        // Destroying the screen and running the services leaves the manager's stored status at
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio56216_PlaylistManager.getStoredStatus(app));

        // With the radio stopped, the next start still shows three rows with the same title at row
        // 1, so the list comes from the saved playlist.
        stopRadio();
        Radio56216 next = start(Radio56216.class).get();
        assertEquals(3, next.getListView().getCount());
        assertEquals("Local radio 3", title(next.getListView(), 1));
    }

    // A recreate keeps the track info dialog with its text, and does not look the item up again.
    @Test
    public void trackInfoDialogSurvivesARecreate() throws Exception {
        ActivityController<Radio56213> controller = start(Radio56213.class);
        contextItem(controller.get(), 2, "Track info");
        finish(controller.get().infoTask);
        // recreate() replaces the activity, so get() must be read again to reach the new screen.
        Radio56213 again = controller.recreate().get();
        runServices();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(R.id.title_text).startsWith("Local Radio Two"));
        assertTrue(again.showingTrackInfo);
        // The dialog comes back with its text, yet no new lookup task is started.
        assertNull(again.infoTask);
    }

    // Cancelling the lookup cancels its task and drops its item, so a recreate does not look it up again.
    @Test
    public void cancelledLookupIsNotResumedByARecreate() throws Exception {
        ActivityController<Radio56213> controller = start(Radio56213.class);
        // The lookup is held back until the cancel.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextItem(controller.get(), 2, "Track info");
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) controller.get().infoTask;
        // Dialog 3 is the lookup's progress dialog, and cancelling it has to reach the task.
        shadowOf(controller.get()).getDialogById(3).cancel();
        idle();
        assertTrue(task.isCancelled());
        assertNull(controller.get().infoTask);
        assertNull(controller.get().trackInfoItem);
        // The new screen must find neither an item nor a task to resume, because both were cleared
        // on cancel.
        Radio56213 again = controller.recreate().get();
        assertNull(again.trackInfoItem);
        assertNull(again.infoTask);
    }

    // The screen leaves its controls alone while the service plays another screen's playlist.
    @Test
    public void anotherPlaylistsPlaybackIsIgnored() throws Exception {
        Radio56217 screen = start(Radio56217.class).get();
        Radio56215 other = start(Radio56215.class).get();
        shadowOf(other.getListView()).performItemClick(0);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        // isPlayingHere tells the screen's playlist apart from the one the service is playing.
        // Because it is false, the controls stay as they were before.
        assertFalse(screen.isPlayingHere());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(screen, R.id.track_title));
    }

    // A screen that binds to a service left paused on its playlist makes the time blink.
    @Test
    public void pausedServiceMakesTheTimeBlinkOnReturn() throws Exception {
        ActivityController<Radio56215> first = start(Radio56215.class);
        shadowOf(first.get().getListView()).performItemClick(1);
        runServices();
        first.get().findViewById(R.id.pause).performClick();
        runServices();
        // The first screen is destroyed while the service stays paused on its playlist.
        first.pause().stop().destroy();

        Radio56215 screen = start(Radio56215.class).get();
        View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressTicker.INTERVAL_MILLIS));
        // One tick of ProgressTicker hides the time, and the next tick would show it again. The
        // play button stays visible because playback is still paused.
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}

/*
 * Drives the radio screens 56219, 56221, 56223 and 56225 under Robolectric and checks what the
 * user sees against the bound audio service. Each test starts a screen and acts on it through a
 * row click, a button, an options item or a context item. It then calls runServices so the intents
 * the screen started reach their services, and only after that asserts on the service state, the
 * view texts and visibilities, toasts and dialogs. The fixtures service, app, STATIONS and
 * radioPort are shared with ScreenHost, and some tests change them (stopRadio, a silent socket on
 * radioPort) before the screen contacts a station.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.view.Menu;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of the radio screens 56219 and 56223 (expandable: a .pls / .m3u playlist file among the
 * stations) and 56221 and 56225 (static: two streams), each run from the screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens10Test extends ScreenHost {
    // A static screen lists its two streams at once and offers no refresh item.
    @Test
    public void staticScreenListsItsStationsAtOnce() throws Exception {
        // The activity is built with setup() rather than start, and the assertion helper receives
        // the finished activity.
        assertListsItsStationsAtOnce(Robolectric.buildActivity(Radio56221.class).setup().get());
    }

    // An expandable screen gets the streams of its .m3u station from its playlist manager.
    @Test
    public void expandableScreenListsTheExpandedStations() throws Exception {
        assertListsTheExpandedStations(Robolectric.buildActivity(Radio56223.class).setup().get());
    }

    // Play from a row and from the play button; title, buttons, time and seek bar follow; pause and stop.
    @Test
    public void playPauseAndStop() throws Exception {
        Radio56225 screen = start(Radio56225.class).get();
        // Row 1 is the second stream, so the service is expected to hold STATIONS + "stream2" and
        // the title row shows its name.
        shadowOf(screen.getListView()).performItemClick(1);
        // Nothing reaches the service until the started intents are run, so the state checks below
        // must follow this call.
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Two seconds of main-looper time advance the player clock, and the label shows it as
        // minutes and seconds, 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(screen, R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, one ticker interval is enough to flip the time label to INVISIBLE, which
        // is the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressTicker.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        // Resuming playback makes the time label visible again right away rather than at the next
        // blink step.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // The label text and the milliseconds are set together: 61000 ms is one minute and one
        // second, hence "1:01".
        service.setCurrentTime("1:01", 61000);
        idle();
        assertEquals("1:01", text(screen, R.id.time_current));

        screen.findViewById(R.id.stop).performClick();
        runServices();
        // Stopping resets the time to 0:00 and the seek bar to zero, whatever position playback
        // had reached.
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Prev / next and the indicators from the layout; the options items.
    @Test
    public void prevNextIndicatorsAndOptions() throws Exception {
        Radio56221 screen = start(Radio56221.class).get();
        // Row 0 starts stream1, so next is expected to move to stream2 and prev to move back to
        // stream1.
        shadowOf(screen.getListView()).performItemClick(0);
        runServices();
        screen.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(STATIONS + "stream1", service.getCurrentItem().getUri());
        assertEquals(PlaybackState.Playing, service.getState());

        // The indicator boxes report through a toast, and the mode is read both from the service's
        // playlist and from screen.playlist, which here are the same playlist.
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
        // Nothing is loaded in the list at this point, so goto_current_track finds no current
        // track and only shows a toast.
        option(screen, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        option(screen, R.id.stop);
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    // Track info of a live station shows its stream server's status.
    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        Radio56225 screen = start(Radio56225.class).get();
        contextItem(screen, 1, "Track info");
        // finish runs the screen's lookup task to its end, so the dialog and the cleared fields
        // can be checked at once.
        finish(screen.infoTask);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogText(R.id.title_text).startsWith("Local Radio Two"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        // Once the dialog shows, both the task and the looked-up item are cleared, so a new lookup
        // starts from a clean state.
        assertNull(screen.infoTask);
        assertNull(screen.trackInfoItem);
    }

    // A failed status lookup opens the dialog with the station's own title, without a status.
    @Test
    public void failedStatusLookupShowsTheStationOnly() throws Exception {
        Radio56219 screen = start(Radio56219.class).get();
        // With the radio stopped, the status request for row 2 fails, and the dialog falls back to
        // the station's own title.
        stopRadio();
        contextItem(screen, 2, "Track info");
        finish(screen.trackInfoTask);
        assertEquals("Local Radio Two", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Without an item to look up, the progress dialog gives way to the error toast.
    @Test
    public void lookupWithoutAnItemShowsTheErrorToast() throws Exception {
        Radio56223 screen = start(Radio56223.class).get();
        // Id 3 is the progress dialog; opened with no chosen item, it must remove itself and toast
        // instead of starting a lookup.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // getDialogById returning null shows the dialog was removed, not just hidden.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    // Share from the context menu sends the station's name.
    @Test
    public void shareSendsTheStation() throws Exception {
        Radio56223 screen = start(Radio56223.class).get();
        contextItem(screen, 2, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The shared text is "Listening to", then the station title, a space and its stream URI.
        assertEquals("Listening to Local Radio Two " + STATIONS + "stream2", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Refresh expands the .pls station again; the playlist saved on stop is loaded on the next start.
    @Test
    public void refreshAndTheSavedPlaylistOnTheNextStart() throws Exception {
        ActivityController<Radio56219> first = start(Radio56219.class);
        // option returns the result of selecting the item, so true means the screen handled
        // refresh.
        assertTrue(option(first.get(), R.id.refresh));
        // peekNextStartedService reads the intent without taking it, so runServices below still
        // delivers the expansion.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("PlaylistManager.action.EXPAND"));
        runServices();
        assertEquals(3, first.get().getListView().getCount());
        first.pause().stop().destroy();
        // The save intent sent on the way down only runs here, after which the manager reports
        // SAVED.
        runServices();
        assertEquals(PlaylistStatus.SAVED, Radio56219_PlaylistManager.getStatus(app));

        // The radio is stopped first, so the three rows checked below are expected from the saved
        // playlist and not from a new expansion.
        stopRadio();
        Radio56219 next = start(Radio56219.class).get();
        assertEquals(3, next.getListView().getCount());
        assertEquals("Local radio 3", title(next.getListView(), 1));
    }

    // A recreate keeps the track info dialog with its text, and does not look the item up again.
    @Test
    public void trackInfoDialogSurvivesARecreate() throws Exception {
        ActivityController<Radio56221> controller = start(Radio56221.class);
        contextItem(controller.get(), 1, "Track info");
        // Each screen keeps its lookup in a field of its own name; running it to its end clears
        // trackInfoItem before the recreate.
        finish(controller.get().trackLoadTask);
        assertNull(controller.get().trackInfoItem);
        Radio56221 again = controller.recreate().get();
        // Services are run after the recreate so the recreated screen can bind before the dialog
        // is checked.
        runServices();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.title_text).startsWith("Local Radio Two"));
        assertTrue(again.showingTrackInfo);
        // A null task after the recreate shows the dialog was rebuilt from saved state and the
        // item was not looked up again.
        assertNull(again.trackLoadTask);
    }

    // Cancelling the progress dialog cancels the lookup: no track info dialog follows.
    @Test
    public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        Radio56223 screen = start(Radio56223.class).get();
        // The station's server takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            radioPort = silent.getLocalPort();
            contextItem(screen, 2, "Track info");
            // The task is kept before cancelling because the screen clears its own field when the
            // lookup is dropped.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertNull(screen.trackInfoTask);
            assertNull(screen.trackInfoItem);
            assertFalse(progress.isShowing());
            assertFalse(screen.showingTrackInfo);
            // The progress dialog is still the latest dialog, so no track info dialog was opened
            // after the cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    // The screen leaves its controls alone while the service plays another screen's playlist.
    @Test
    public void anotherPlaylistsPlaybackIsIgnored() throws Exception {
        Radio56225 screen = start(Radio56225.class).get();
        // The second screen starts the service on its own playlist; the first screen must treat
        // that playback as not its own.
        Radio56221 other = start(Radio56221.class).get();
        shadowOf(other.getListView()).performItemClick(0);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertFalse(screen.isPlayingPlaylist());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(screen, R.id.track_title));
    }

    // A screen that binds to a service left paused on its playlist makes the time blink.
    @Test
    public void pausedServiceMakesTheTimeBlinkOnReturn() throws Exception {
        ActivityController<Radio56221> first = start(Radio56221.class);
        shadowOf(first.get().getListView()).performItemClick(1);
        runServices();
        first.get().findViewById(R.id.pause).performClick();
        runServices();
        // The first screen is destroyed while the service stays paused on its playlist, so the
        // next screen binds to that paused state.
        first.pause().stop().destroy();

        Radio56221 screen = start(Radio56221.class).get();
        View time = screen.findViewById(R.id.time_current);
        // The label starts out visible and only goes INVISIBLE after one ticker interval, which is
        // how the blink is seen.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ProgressTicker.INTERVAL_MILLIS));
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Binding the audio service leaves the refresh item a button: its spinner shows only while the
    // playlist manager expands.
    @Test
    public void bindingTheServiceShowsNoRefreshSpinner() throws Exception {
        // A first start and destroy, followed by runServices, leaves a saved playlist, so the
        // second start has three rows without an expansion.
        start(Radio56223.class).pause().stop().destroy();
        runServices();
        Radio56223 screen = start(Radio56223.class).get();
        assertEquals(3, screen.getListView().getCount());
        // The Sherlock menu is private, so it is reached by calling getSherlock reflectively and
        // reading its mMenu field; a null action view means no spinner.
        Menu menu = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(screen, "getSherlock"), "mMenu");
        assertNull(menu.findItem(R.id.refresh).getActionView());
    }
}

/*
 * Drives the four radio screens as a user would under Robolectric: it clicks rows, buttons, option
 * items and context items, then checks the screen's views, the audio service's state and the
 * dialogs, toasts and intents that result. Each action that reaches the audio service is followed
 * by runServices() before any assertion. Idling the main looper moves the clock for the elapsed
 * time and the seek bar. The fields service, app, STATIONS and radioPort and the helpers start,
 * option, contextItem, finish, dialogText, text and title come from ScreenHost. Track info tests
 * either let the lookup run to its end through finish or point it at a server that never answers.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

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

/**
 * The jobs of the radio screens 56201 and 56206 (expandable: a playlist file among the stations)
 * and 56204 and 56208 (static: two streams), each run from the screen's start.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens8Test extends ScreenHost {
    /**
     * performClick runs the view's click listener at once on the calling thread, so the caller
     * still has to run services or idle the looper before checking the results.
     */
    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    // A static screen lists its stations at once, without a refresh item.
    @Test
    public void staticScreenListsItsStationsAtOnce() throws Exception {
        // setup() takes the screen through create, start and resume before the shared assertion
        // looks at its list.
        assertListsItsStationsAtOnce(Robolectric.buildActivity(Radio56204.class).setup().get());
    }

    // With no saved playlist, an expandable screen's manager expands the playlist file and
    // the list shows what its broadcast delivers, with a refresh item.
    @Test
    public void expandableScreenListsTheExpandedStations() throws Exception {
        assertListsTheExpandedStations(Robolectric.buildActivity(Radio56206.class).setup().get());
    }

    // Play from a row and from the play button; title, buttons, time and seek bar follow; pause and stop.
    @Test
    public void playPauseAndStop() throws Exception {
        Radio56208 screen = start(Radio56208.class).get();
        // Row 1 is the second station, stream2, titled "Local Radio Two". Row 0 is stream1, as the
        // transport test shows.
        shadowOf(screen.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        // Only one of play and pause is visible at a time, and which one follows the playback
        // state.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 3.5 s of looper time the clock shows "0:03", so the shown time rounds the elapsed
        // seconds down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        runServices();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.stop);
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
        // Stop clears the title and puts the time and the seek bar back to zero, unlike pause,
        // which leaves them.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(0, seekBar.getProgress());

        // Play after stop starts the same station again from the start: 1.5 s later the time reads
        // "0:01", not a value that counts on from before the stop.
        click(screen, R.id.play);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(STATIONS + "stream2", service.getCurrentItem().getUri());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01", text(screen, R.id.time_current));
        // Only a positive value is required, so the check holds whatever scale the seek bar uses.
        assertTrue(seekBar.getProgress() > 0);
    }

    // Prev / next and the shuffle / repeat indicators, then the options items.
    @Test
    public void transportIndicatorsAndOptions() throws Exception {
        Radio56204 screen = start(Radio56204.class).get();
        shadowOf(screen.getListView()).performItemClick(0);
        runServices();
        // Next from row 0 moves to row 1, and prev brings it back. Each step needs runServices()
        // before the title follows.
        click(screen, R.id.next);
        runServices();
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        runServices();
        assertEquals("Local Radio One", text(screen, R.id.track_title));

        // The shuffle and repeat indicators change screen.playlist as soon as they are clicked,
        // with no service run, and announce the new mode in a toast.
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        click(screen, R.id.indicator_repeat_box);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());

        // Each options item sets its mode directly and does not step through a cycle, so the
        // asserted value is the one named by the item.
        option(screen, R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, screen.playlist.getPlaylistMode());
        option(screen, R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, screen.playlist.getPlaylistMode());
        option(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, screen.playlist.getRepeatMode());
        option(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        option(screen, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, screen.playlist.getRepeatMode());
        option(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // The stop option reaches the service like the stop button does, so runServices() must run
        // before the state reads Stopped.
        option(screen, R.id.stop);
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    // The track info of a live station shows its status from the stream server.
    @Test
    public void trackInfoShowsTheStationsStatus() throws Exception {
        Radio56208 screen = start(Radio56208.class).get();
        // Row 0 is "Local Radio One". finish waits for the lookup task so that its result dialog
        // is shown.
        contextItem(screen, 0, "Track info");
        finish(screen.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogText(R.id.title_text).startsWith("Local Radio One"));
        String status = dialogText(R.id.shoutcast_text);
        // The expected lines are built from the app's own format strings with 128 and 32, so the
        // check does not depend on their wording.
        assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 32)));
    }

    // A failed lookup shows only the station's own title; with no item to look up, the error toast.
    @Test
    public void failedTrackInfoLookups() throws Exception {
        Radio56204 screen = start(Radio56204.class).get();
        // With the radio stopped, the lookup fails. The dialog still opens with the title alone
        // and hides the status view.
        stopRadio();
        contextItem(screen, 1, "Track info");
        finish(screen.trackInfoLoader);
        assertEquals("Local Radio Two", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Dialog 3 is opened here directly, without a context item choosing a station first, so
        // there is no item to look up.
        screen.showDialog(3);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // Share from the context menu sends a text naming the station.
    @Test
    public void shareSendsTheStationsName() throws Exception {
        Radio56201 screen = start(Radio56201.class).get();
        contextItem(screen, 2, "Share");
        // The share intent goes through the application's queue of started activities.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is the listening_to string formatted with the station title, then one space,
        // then the stream's address.
        assertEquals(app.getString(R.string.listening_to, "Local Radio Two") + " " + STATIONS + "stream2",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Refresh expands the playlist again and the list follows; the playlist saved on stop is
    // loaded on the next start.
    @Test
    public void refreshExpandsAndTheSavedPlaylistIsLoadedNextTime() throws Exception {
        ActivityController<Radio56201> controller = start(Radio56201.class);
        Radio56201 screen = controller.get();
        // The expandable screen shows three rows both before and after the refresh.
        assertEquals(3, screen.getListView().getCount());
        option(screen, R.id.refresh);
        // peekNextStartedService reads the queued request without taking it off, so runServices()
        // below still handles it.
        Intent expand = shadowOf(app).peekNextStartedService();
        assertTrue(expand.getAction().endsWith(".PlaylistManager.action.EXPAND"));
        runServices();
        assertEquals(3, screen.getListView().getCount());

        // Taking the screen through destroy is what saves the playlist. The services are run so
        // the save completes before the next start.
        controller.pause().stop().destroy();
        runServices();
        Radio56201 next = Robolectric.buildActivity(Radio56201.class).setup().get();
        // Because a saved playlist exists, the new screen asks the manager to load it instead of
        // expanding the file.
        Intent load = shadowOf(app).peekNextStartedService();
        assertTrue(load.getAction().endsWith(".PlaylistManager.action.LOAD"));
        runServices();
        assertEquals(3, next.getListView().getCount());
        assertEquals("Local radio 3", title(next.getListView(), 1));
        // After the load, no further service request is left queued, so the start did not also ask
        // for an expand.
        assertNull(shadowOf(app).getNextStartedService());
    }

    // The track info dialog's text survives a recreate: Android shows the restored dialog 2 again
    // (the host's part, which Robolectric leaves out), and the new screen fills it the same.
    @Test
    public void trackInfoDialogSurvivesARecreate() throws Exception {
        ActivityController<Radio56206> controller = start(Radio56206.class);
        contextItem(controller.get(), 2, "Track info");
        finish(controller.get().trackInfoTask);
        String title = dialogText(R.id.title_text);
        String status = dialogText(R.id.shoutcast_text);

        // After the recreate, the new screen must still know it was showing track info before it
        // refills the dialog.
        controller.recreate();
        runServices();
        Radio56206 screen = controller.get();
        assertTrue(screen.showingTrackInfo);
        // Dialog 2 is shown by hand here, standing in for what Android does when it restores a
        // dialog.
        screen.showDialog(2);
        idle();
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(status, dialogText(R.id.shoutcast_text));
        assertTrue(title.startsWith("Local Radio Two"));
    }

    // Cancelling the lookup's progress dialog cancels the lookup: no track info dialog follows.
    @Test
    public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        Radio56201 screen = start(Radio56201.class).get();
        // The station's server takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            radioPort = silent.getLocalPort();
            contextItem(screen, 0, "Track info");
            // The task is kept in a local variable because the screen clears audioTask on cancel,
            // and its cancel state is checked afterwards.
            AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.audioTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            // Cancelling the progress dialog, not dismissing it, is what must cancel the lookup
            // task.
            progress.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertNull(screen.audioTask);
            assertNull(screen.gettingInfoItem);
            assertFalse(progress.isShowing());
            assertFalse(screen.showingTrackInfo);
            // The latest dialog is still the progress dialog, so no track info dialog was created
            // after the cancel.
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    // The audio service's broadcasts about another screen's playlist leave this screen as it is.
    @Test
    public void broadcastsOfAnotherPlaylistAreIgnored() throws Exception {
        Radio56208 screen = start(Radio56208.class).get();
        // Both screens are bound at once, and only the second one's playlist plays.
        Radio56204 other = start(Radio56204.class).get();
        shadowOf(other.getListView()).performItemClick(0);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Local Radio One", text(other, R.id.track_title));
        // The first screen keeps an empty title and a visible play button while the service plays
        // the other playlist.
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}

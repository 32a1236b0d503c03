/*
 * Runs the radio screens 56197 to 56200, and in two loops all sixteen screens, through the jobs a
 * user does: listing stations, playing, pausing and stopping, prev and next, shuffle and repeat,
 * track info, share and refresh. Options items go through a MenuBuilder that the screen fills
 * itself, so a test can both select an item and later look at its action view. The track info
 * lookup runs in the background, so awaitTrackInfoDialog keeps idling the main looper until the
 * result dialog shows. Several tests point radioPort at a closed port or a slow local HTTP server
 * before building the screen, so the lookup or the expansion meets that server.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;

/**
 * Radio56197 and Radio56199 (expandable: a playlist-file station) and Radio56198 and Radio56200 (static),
 * each started as Android starts it. The host's part: the bound AudioService is a real one built by
 * Robolectric, the intents the screens start are handed to their services, ShadowMediaPlayer has media
 * info for the stations, and the stations at http://localhost:8000/ are the local radio stand-in
 * (started by ScreenHost on a free port, reached through a proxy for that address).
 */
@RunWith(RobolectricTestRunner.class)
public class Screens7Test extends ScreenHost {
    /**
     * Passing the screen's own onCreateOptionsMenu a fresh MenuBuilder gives the same items a real
     * menu would get, including whether refresh is present.
     */
    private static MenuBuilder createOptionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // The return value of onCreateOptionsMenu is ignored; the items it added are what the
        // tests read.
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity screen, int itemId) {
        // This overload builds a new menu on each call, so it suits items whose action view is not
        // checked afterwards.
        select(screen, createOptionsMenu(screen), itemId);
    }

    private static void select(Activity screen, MenuBuilder menu, int itemId) {
        // The found item is cast to android.view.MenuItem because that is the type
        // onOptionsItemSelected takes.
        screen.onOptionsItemSelected((MenuItem) menu.findItem(itemId));
        // Work the item posts to the main looper runs before the caller asserts on the playlist
        // modes or toasts.
        ShadowLooper.idleMainLooper();
    }

    private static String[] titles(ListActivity screen) {
        ListView list = screen.getListView();
        // The array is sized from the adapter count, so an empty list gives an empty array.
        String[] titles = new String[list.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = title(list, i);
        }
        return titles;
    }

    /** Waits for the track-info lookup running in the background to open the track-info dialog. */
    private static AlertDialog awaitTrackInfoDialog() throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, before the lookup is taken as never
        // finishing.
        for (int i = 0; i < 200; i++) {
            // The background result is delivered through the main looper, so it has to be idled on
            // each round for the dialog to open.
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded to skip the "getting
            // track info" dialog and wait for the result.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no track-info dialog");
    }

    // The list shows the screen's stations.

    @Test
    public void aStaticScreenListsItsStationsAtOnceWithoutARefreshItem() {
        // A static screen fills its list during setup, so no runServices call is needed before
        // reading the titles.
        Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();

        assertArrayEquals(new String[] {"Local Radio One", "Local Radio Two"}, titles(screen));
        MenuBuilder menu = createOptionsMenu(screen);
        // The refresh item is absent and stop is present, so the menu is built but without the
        // item that expands a playlist file.
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.stop));
    }

    @Test
    public void anExpandableScreenGetsItsStationsFromItsPlaylistManager() {
        Radio56197 screen = Robolectric.buildActivity(Radio56197.class).setup().get();
        // Just after setup, the expandable screen's list is still empty and a refresh item is
        // offered.
        assertEquals(0, screen.getListView().getCount());
        assertNotNull(createOptionsMenu(screen).findItem(R.id.refresh));

        // No saved playlist yet: the manager answers NOT_LOADED, the screen asks it to expand the
        // playlist file, and the expanded stations arrive by broadcast.
        runServices();

        String[] titles = titles(screen);
        // The expanded list is longer than the two plain streams, and Local Radio Two is expected
        // last.
        assertTrue(titles.length > 2);
        assertEquals("Local Radio Two", titles[titles.length - 1]);
    }

    // Play, pause and stop.

    @Test
    public void aRowClickPlaysThatStationAndTheControlsFollowTheService() {
        Radio56200 screen = Robolectric.buildActivity(Radio56200.class).setup().get();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);

        shadowOf(screen.getListView()).performItemClick(1);
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8000/stream2", service.getCurrentItem().getUri());
        assertEquals("Local Radio Two", text(screen, R.id.track_title));
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());

        // 3.5 seconds of main-looper time show as "0:03", so the label counts whole seconds and
        // drops the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(screen, R.id.time_current));

        pause.performClick();
        runServices();
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        // Stop from the paused state goes back to Stopped, with the time at 0:00 and the play
        // button visible.
        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    @Test
    public void thePlayButtonPlaysTheCurrentStation() {
        Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();

        // With no row chosen, play starts the first station, stream1, as the current one.
        screen.findViewById(R.id.play).performClick();
        runServices();

        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("http://localhost:8000/stream1", service.getCurrentItem().getUri());
        assertEquals("Local Radio One", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStreamThatFailsWhilePlayingLeavesItsErrorShowingOnEveryScreen() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Each stream gets media info with a duration of 600000 ms and no preparation delay,
            // and an error scheduled 1000 ms into playback.
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(600000, 0);
            failing.scheduleErrorAtOffset(1000, 1, -1004);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS + "stream" + i), failing);
        }
        for (int n : new int[] {56197, 56198, 56199, 56200, 56201, 56204, 56206, 56208, 56213, 56215, 56216, 56217,
                56219, 56221, 56223, 56225}) {
            // service is bound anew on each pass, so the state checked below is the one bound for
            // this screen.
            service = bindAudioService(app);
            ActivityController<? extends ListActivity> controller =
                    start(Class.forName(Radio56197.class.getPackage().getName() + ".Radio" + n).asSubclass(ListActivity.class));
            shadowOf(controller.get().getListView()).performItemClick(0);
            runServices();
            // 1500 ms passes the error scheduled at 1000 ms, so the stream has failed by the time
            // of the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

            assertEquals(PlaybackState.Stopped, service.getState());
            // After the failure the title row keeps the error text starting with "Unable to play
            // ", and the state is Stopped.
            assertTrue("Radio" + n, text(controller.get(), R.id.track_title).startsWith("Unable to play "));
            // Each screen is destroyed before the next one starts, so screens do not carry into
            // each other.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void theShuffleAndRepeatBoxesGoRoundTheirModesOnEveryScreen() throws Exception {
        for (int n : new int[] {56197, 56198, 56199, 56200, 56201, 56204, 56206, 56208, 56213, 56215, 56216, 56217,
                56219, 56221, 56223, 56225}) {
            ActivityController<? extends ListActivity> controller =
                    start(Class.forName(Radio56197.class.getPackage().getName() + ".Radio" + n).asSubclass(ListActivity.class));
            View shuffle = controller.get().findViewById(R.id.indicator_shuffle_box);
            View repeat = controller.get().findViewById(R.id.indicator_repeat_box);
            // Two clicks turn shuffle on and then off again, so each pass starts and ends with
            // shuffle off.
            for (String toast : new String[] {"Shuffle is on.", "Shuffle is off."}) {
                shuffle.performClick();
                assertEquals("Radio" + n, toast, ShadowToast.getTextOfLatestToast());
            }
            // Repeat goes round three modes, current song, all songs, then off, so three clicks
            // bring it back to where it began.
            for (int toast : new int[] {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off}) {
                repeat.performClick();
                assertEquals("Radio" + n, app.getString(toast), ShadowToast.getTextOfLatestToast());
            }
            controller.pause().stop().destroy();
        }
    }

    /** Rendered as on a phone: real graphics, so the buttons' backgrounds bring their padding. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSixButtonsAllShowOnA360dpWideScreen() {
        // Under the 360dp xhdpi qualifiers and native graphics, the layout gets real sizes and
        // padding.
        Radio56197 screen = Robolectric.buildActivity(Radio56197.class).setup().get();
        // All six buttons are checked against the width of the prev button's parent row.
        View row = (View) screen.findViewById(R.id.prev).getParent();
        for (int id : new int[] {R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_shuffle_box,
                R.id.indicator_repeat_box}) {
            View button = screen.findViewById(id);
            // getRight is relative to the parent, so a right edge within the row width means the
            // button is not cut off on the right.
            assertTrue(button.getWidth() > 0 && button.getRight() <= row.getWidth());
        }
    }

    // Prev / next, the indicators and the options items.

    @Test
    public void prevAndNextGoToTheServiceAndTheIndicatorsAndOptionsSetTheModes() {
        Radio56199 screen = Robolectric.buildActivity(Radio56199.class).setup().get();
        // The expansion runs here, so screen.playlist holds the expanded stations before it is
        // captured.
        runServices();
        Playlist playlist = screen.playlist;

        // The service holds this playlist: prev and next go to it.
        shadowOf(screen.getListView()).performItemClick(0);
        runServices();
        screen.findViewById(R.id.next).performClick();
        runServices();
        // The current index moves in the service's playlist, and the title row follows the item at
        // that index.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(playlist.getItem(1).getTitle(), text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals("Shuffle is on.", ShadowToast.getTextOfLatestToast());
        // The boxes change the playlist object captured above, so the screen changes its modes in
        // place and does not replace it.
        assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());

        select(screen, R.id.shuffle_mode_off);
        assertEquals(PlaylistMode.SEQUENTIAL, playlist.getPlaylistMode());
        select(screen, R.id.shuffle_mode_on);
        assertEquals(PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        select(screen, R.id.repeat_mode_all);
        assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
        select(screen, R.id.repeat_mode_off);
        assertEquals(RepeatMode.OFF, playlist.getRepeatMode());
        select(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, playlist.getRepeatMode());
        // The list click made a current item in the service, but goto_current_track still answers
        // no_current_track on this screen.
        select(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        select(screen, R.id.stop);
        runServices();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    // Track info from the context menu.

    @Test
    public void trackInfoShowsALiveStationsStatusFromTheStreamServer() throws Exception {
        Radio56200 screen = Robolectric.buildActivity(Radio56200.class).setup().get();

        contextItem(screen, 1, "Track info");
        AlertDialog dialog = awaitTrackInfoDialog();

        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Local Radio Two"));
        assertTrue(title, title.contains("Silence"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text combines the online state, the listener counts and the bitrate reported
        // by the stream server.
        assertTrue(status, status.contains("Stream is online"));
        assertTrue(status, status.contains("Listeners: 0 (0 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertEquals("A live stream from the local radio server",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        // The artist row is hidden here, while title, status and description are filled.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aFailedStatusLookupShowsOnlyTheStationAndNoItemShowsTheErrorToast() throws Exception {
        // The stream server does not answer: a port with nobody listening.
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        // radioPort is set before the screen is built, so the lookup goes to the closed port.
        radioPort = closed.getLocalPort();
        closed.close();
        Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();

        contextItem(screen, 0, "Track info");
        AlertDialog dialog = awaitTrackInfoDialog();
        assertEquals("Local Radio One", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // The positive button dismisses the result dialog before the empty lookup is tried.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The "getting track info" dialog with no item to look up.
        screen.trackInfoItem = null;
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    // Share from the context menu.

    @Test
    public void shareStartsASendIntentNamingTheStation() {
        Radio56197 screen = Robolectric.buildActivity(Radio56197.class).setup().get();
        // The expansion runs first, so item 0 is a real station whose title the shared text can be
        // checked against.
        runServices();
        AudioItem station = screen.playlist.getItem(0);

        contextItem(screen, 0, "Share");

        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start is checked: the station title follows "Listening to", with the rest of
        // the text left open.
        assertTrue(text, text.startsWith("Listening to " + station.getTitle()));
    }

    // Refresh an expandable screen; the playlist saved on stop is loaded on the next start.

    @Test
    public void refreshExpandsAgainAndThePlaylistSavedOnStopIsLoadedOnTheNextStart() {
        ActivityController<Radio56199> first = Robolectric.buildActivity(Radio56199.class).setup();
        runServices();
        Radio56199 screen = first.get();
        Playlist before = screen.playlist;

        // One menu is kept across the steps, so the action view set by refresh can be seen
        // appearing and going away.
        MenuBuilder menu = createOptionsMenu(screen);
        select(screen, menu, R.id.refresh);
        // Right after selecting refresh, and before any service runs, the item carries an action
        // view, the spinner.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // runServices returns the actions it delivered, in order, so the first is the one refresh
        // started.
        List<String> actions = runServices();
        assertTrue(actions.toString(), actions.get(0).endsWith("Radio56199.PlaylistManager.action.EXPAND"));
        // Expansion replaces the playlist object, and the adapter is given the new one, because
        // its item 0 is the same instance.
        assertNotSame(before, screen.playlist);
        assertSame(screen.playlist.getItem(0), screen.getListAdapter().getItem(0));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        String[] expanded = titles(screen);

        // pause().stop() without destroy is enough to send SAVE, which is checked before the
        // screen is destroyed.
        first.pause().stop();
        assertTrue(runServices().get(0).endsWith("Radio56199.PlaylistManager.action.SAVE"));
        first.destroy();

        Radio56199 next = Robolectric.buildActivity(Radio56199.class).setup().get();
        actions = runServices();
        // The new screen sends LOAD and never EXPAND, and its titles match the expanded list saved
        // above.
        assertTrue(actions.toString(), actions.contains("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.LOAD"));
        assertFalse(actions.toString(), actions.contains("com.mivorio.dev283381.app336264.Radio56199.PlaylistManager.action.EXPAND"));
        assertArrayEquals(expanded, titles(next));
    }

    // Rules the jobs rest on.

    @Test
    public void theTrackInfoDialogSurvivesARecreate() throws Exception {
        ActivityController<Radio56200> controller = Robolectric.buildActivity(Radio56200.class).setup();
        contextItem(controller.get(), 0, "Track info");
        // The status text from the first dialog is kept to compare with the dialog shown after the
        // recreate.
        String status = ((TextView) awaitTrackInfoDialog().findViewById(R.id.shoutcast_text)).getText().toString();

        controller.recreate();
        ShadowLooper.idleMainLooper();

        // Android shows a managed dialog again after a recreate; Robolectric's shadow keeps no
        // managed dialogs, so the test does it. The content comes from the state the screen saved.
        controller.get().showDialog(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog must belong to the recreated activity and not to the one that was destroyed.
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith("Local Radio One"));
        assertEquals(status, ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
    }

    @Test
    public void aScreenIgnoresThePlaybackOfAnotherPlaylist() {
        // The first screen plays its station 0, so the service holds its playlist when the second
        // screen binds.
        Radio56200 playing = Robolectric.buildActivity(Radio56200.class).setup().get();
        shadowOf(playing.getListView()).performItemClick(0);
        runServices();
        Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();
        runServices();

        // Pause and play on the playing screen change the service, yet the second screen's title
        // and buttons stay as they were.
        playing.findViewById(R.id.pause).performClick();
        runServices();
        playing.findViewById(R.id.play).performClick();
        runServices();
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals("Local Radio One", text(playing, R.id.track_title));
        assertEquals(View.VISIBLE, playing.findViewById(R.id.pause).getVisibility());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next only moves this list's selection; the service goes on with the other playlist.
        screen.findViewById(R.id.next).performClick();
        // Next on the idle screen starts no service intent, its index stays 0, and the service
        // still holds the playing screen's playlist.
        assertTrue(runServices().isEmpty());
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertSame(playing.playlist, service.getPlaylist());
    }

    @Test
    public void cancellingTheGettingTrackInfoDialogDropsTheLookup() throws Exception {
        final java.util.concurrent.CountDownLatch release = new java.util.concurrent.CountDownLatch(1);
        // Port 0 on the loopback address picks a free port for a server that holds each request
        // until released.
        com.sun.net.httpserver.HttpServer slow = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                // The handler waits on the latch for at most 10 seconds, so the lookup stays
                // pending while the progress dialog is cancelled.
                release.await(10, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            // A 404 with length -1 answers with headers only and no body, so the lookup ends in
            // failure once released.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        slow.start();
        radioPort = slow.getAddress().getPort();
        try {
            Radio56198 screen = Robolectric.buildActivity(Radio56198.class).setup().get();
            contextItem(screen, 1, "Track info");
            android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof android.app.ProgressDialog);

            // The cancel comes before the release, so the answer arrives at a lookup that was
            // already dropped.
            progress.cancel();
            release.countDown();
            // Twenty rounds of 25 ms give the late answer about half a second to post any dialog
            // to the main looper.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }

            assertFalse(screen.showingTrackInfo);
            // The progress dialog is still the latest dialog, so the late answer opened no track
            // info dialog.
            assertSame(progress, org.robolectric.shadows.ShadowDialog.getLatestDialog());
            assertFalse(progress.isShowing());
        } finally {
            // Counting down again after the first release does nothing, so the handler is never
            // left waiting; stop(0) closes the server without delay.
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void aFailedExpandStopsTheRefreshSpinnerAndKeepsTheList() throws Exception {
        java.net.ServerSocket closed = new java.net.ServerSocket(0);
        radioPort = closed.getLocalPort();
        closed.close();
        Radio56197 screen = Robolectric.buildActivity(Radio56197.class).setup().get();
        MenuBuilder menu = createOptionsMenu(screen);
        // With the stations unreachable, the first expansion leaves the list empty.
        runServices();
        assertEquals(0, screen.getListView().getCount());

        select(screen, menu, R.id.refresh);
        // Refresh shows the spinner even though the expansion is going to fail.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        runServices();

        // After the failed expansion the spinner is gone and the list is still empty.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(0, screen.getListView().getCount());
    }
}

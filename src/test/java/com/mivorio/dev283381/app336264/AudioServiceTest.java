/*
 * Drives AudioService as the screens do, under Robolectric with ShadowMediaPlayer supplying stream
 * durations. Setup gives each of three URIs a 10 s media entry, builds a three-track playlist,
 * creates the service with a START intent carrying player type 3, and takes the instance from its
 * binder. Tests send command intents straight to onStartCommand, idle the main looper so posted
 * work and broadcasts run, and read the outcome from STATE_CHANGED and other broadcasts and from
 * the service's getters.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService as the screens drive it: bound, handed a playlist, sent command intents, heard by broadcast. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev283381.app336264";
    static final String[] URIS = {"http://localhost:8000/stream1", "http://localhost:8000/stream2", "http://localhost:8000/stream3"};

    Application app;
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;

    @Before
    public void bindWithPlaylist() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: what the stations' streams hold (10 s each, prepared at once).
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // The arrays line up by index, so URIS[1] is titled Two.
        playlist = new PlaylistBuilder(app).addTracks(URIS, new String[] {"One", "Two", "Three"}, null,
                new String[] {"stream", "stream", "stream"}).build();
        // The player type given here comes back in the STATE_CHANGED broadcasts' extra.
        Intent start = new Intent(P + ".audio.action.START", null, app, AudioService.class).putExtra(P + ".extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind returns a ServiceBinder whose getService gives the instance the tests call
        // directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).getService();
        service.setPlaylist(playlist);
        service.refreshPlaylist();
    }

    void send(String action, int trackIndex) {
        // A negative trackIndex sends no TRACK_INDEX extra, the form of a command without a track.
        Intent intent = new Intent(action, null, app, service.getClass());
        if (trackIndex >= 0) {
            intent.putExtra(P + ".extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the prepare callbacks and broadcasts posted to the main looper before the
        // test checks states.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().equals(P + ".broadcast." + action)) {
                found.add(i);
            }
        }
        return found;
    }

    List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts("STATE_CHANGED")) {
            states.add(i.getStringExtra(P + ".extra.STATE"));
        }
        return states;
    }

    @Test
    public void playsTheHandedOverTrackAndReportsItsPosition() {
        send(service.getPlayAction(), 1);

        // With no preparation delay, one send goes through Preparing to Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(3, broadcasts("STATE_CHANGED").get(0).getIntExtra(P + ".extra.PLAYER_TYPE", 0));
        assertEquals("Two", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(P + ".extra.NOW_PLAYING_TEXT"));
        assertEquals(1, broadcasts("TRACK_CHANGED").size());
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals(URIS[1], service.getCurrentItem().getUri());

        // Advancing the clock 3 s lets periodic POSITION_CHANGED broadcasts go out; at least
        // three, the last between 2000 and 3000 ms, shows them following playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        List<Intent> positions = broadcasts("POSITION_CHANGED");
        int last = positions.get(positions.size() - 1).getIntExtra(P + ".extra.SEEK_POSITION", -1);
        assertTrue(positions.size() >= 3);
        assertTrue("position " + last, last >= 2000 && last <= 3000);
    }

    @Test
    public void playWithNoCurrentTrackStartsWithTheFirst() {
        // With -1 no index is sent and no track is current, so play starts at index 0.
        send(service.getPlayAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseThenPlayResumesAndStopEnds() {
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getPosition();

        // The prepared track resumes where it was: no second Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        // The position after resuming is at least the paused one, so playback did not restart from
        // zero.
        assertTrue(service.getPosition() >= pausedAt);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states().get(states().size() - 1));
        assertFalse(service.isActive());
        // After stop getPosition reports -1 rather than the last position.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // Under ALL_TRACKS, next from the last track wraps to the first, and previous from the
        // first wraps back to the last.
        send(service.getNextAction(), -1);
        assertEquals("One", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals("Three", service.getNowPlayingText());
        assertEquals("Playing", states().get(states().size() - 1));

        service.setRepeatMode(RepeatMode.OFF);
        // With repeat OFF, next from Three, the last track, has nothing to play and stops.
        send(service.getNextAction(), -1);
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void nextInShuffleModePlaysAnotherTrack() {
        service.setPlaybackOrder(PlaylistMode.SHUFFLE);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        // Shuffle may pick either other index; only staying on index 0 fails.
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatEndsUnderRepeatOnePlaysAgain() {
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // 10500 ms passes the 10 s end of the track; ONE_TRACK prepares the same index again
        // instead of advancing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10500));
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
        assertTrue(playlist.isCurrentIndex(1));
    }

    @Test
    public void anErrorFromThePlayerIsBroadcast() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // Schedules a player error 500 ms into URIS[2]; this addMediaInfo replaces setUp's entry
        // for that URI.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[2]), failing);

        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals(1, broadcasts("ERROR").size());
        // One ERROR broadcast names the track title, and the service ends in Stopped.
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(P + ".extra.ERROR_MESSAGE").contains("Three"));
        assertEquals("Stopped", states().get(states().size() - 1));
    }
}

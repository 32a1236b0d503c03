/*
 * Drives SoundboardService through its own intents as a started service, after binding it to get
 * the instance and giving it a two-track playlist. Every test begins with the first track, Bell,
 * playing. send delivers one action, checks the returned start mode and runs the main looper, so
 * the work the service posted has happened before the assertions. Playback runs on Robolectric's
 * ShadowMediaPlayer, whose position advances as the main looper's clock is moved on.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** SoundboardService's own soundboard.action.* intents. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    static final String A = "com.mivorio.dev283381.app336264.soundboard.action.";
    static final String[] URIS = {"http://localhost:8000/stream1", "http://localhost:8000/stream2", "http://localhost:8000/stream3"};

    Application app;
    SoundboardService service;
    Playlist playlist;

    @Before
    public void bindWithPlaylist() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // ShadowMediaPlayer needs info registered for a data source before a player can use
            // it; each stream is given 10000 ms of length and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        playlist = new PlaylistBuilder(app).addTracks(new String[] {URIS[0], URIS[1]}, new String[] {"Bell", "Horn"}, null,
                new String[] {"stream", "stream"}).build();
        Intent bind = new Intent(app, SoundboardService.class);
        SoundboardService created = Robolectric.buildService(SoundboardService.class, bind).create().get();
        // onBind's binder hands back the service object itself, so the calls below reach the same
        // instance the intents go to.
        service = (SoundboardService) ((ServiceBinder) created.onBind(bind)).getService();
        service.setPlaylist(playlist);
        send("PLAY", 0);
    }

    void send(String action, int trackIndex) {
        Intent intent = new Intent(A + action, null, app, SoundboardService.class);
        // A negative index, as the -1 used below, sends no TRACK_INDEX extra at all.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev283381.app336264.extra.TRACK_INDEX", trackIndex);
        }
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playRestartsTheSoundFromTheStartWhilePlaying() {
        assertTrue(service.isPlaying());
        // Moving the looper clock on by 3000 ms lets the shadow player's position advance by as
        // much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(service.getPosition() >= 3000);

        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue("position " + service.getPosition(), service.getPosition() < 1000);
    }

    @Test
    public void pauseTogglesAndStopEnds() {
        send("PAUSE", -1);
        assertEquals(PlaybackState.Paused, service.getState());
        send("PAUSE", -1);
        assertEquals(PlaybackState.Playing, service.getState());
        send("STOP", -1);
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void skipAndRewindMoveThroughThePlaylist() {
        send("SKIP", -1);
        assertEquals("Horn", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send("REWIND", -1);
        assertEquals("Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void urlPlaysTheGivenAddress() {
        Intent url = new Intent(A + "URL", Uri.parse(URIS[2]), app, SoundboardService.class);
        // Called directly instead of through send, so the return value is not checked; the address
        // is the third stream, which is not in the playlist.
        service.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(URIS[2], service.player.dataSourcePath);
    }
}

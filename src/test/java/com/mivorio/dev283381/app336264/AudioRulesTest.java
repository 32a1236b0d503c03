/*
 * Pins three rules under Robolectric: which commands MediaPlayerWrapper allows in each player
 * state, how ItemLoadTask.parse splits a comma-separated status page, and how ProgressTicker
 * repeats its task on the main looper.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the audio jobs rest on: the player's command rules, the status line, the blinking ticker. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    @Test
    public void playerCommandsFollowTheMediaPlayerStates() {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper();
        // In the initial state seeking and pausing are refused while setting the volume is
        // allowed.
        assertFalse(wrapper.canPerform(PlayerCommand.SEEK_TO));
        assertFalse(wrapper.canPerform(PlayerCommand.PAUSE));
        assertTrue(wrapper.canPerform(PlayerCommand.SET_VOLUME));
        // A refused command throws IllegalStateException but is still recorded as lastAction.
        try {
            wrapper.pause();
            fail("pause while IDLE");
        } catch (IllegalStateException expected) {
            assertEquals(PlayerCommand.PAUSE, wrapper.lastAction);
        }
        // A query is not recorded as the last action.
        assertFalse(wrapper.isPlaying());
        assertEquals(PlayerCommand.PAUSE, wrapper.lastAction);

        wrapper.setState(PlayerState.STARTED);
        assertTrue(wrapper.canPerform(PlayerCommand.SEEK_TO));
        assertTrue(wrapper.canPerform(PlayerCommand.PAUSE));
        assertFalse(wrapper.canPerform(PlayerCommand.SET_DATA_SOURCE));
        wrapper.setState(PlayerState.ERROR);
        assertFalse(wrapper.canPerform(PlayerCommand.GET_CURRENT_POSITION));
        // In ERROR a refused position query returns 0 instead of throwing.
        assertEquals(0, wrapper.getCurrentPosition());
    }

    @Test
    public void statusLineKeepsCommasOfTheSongTitle() {
        // Tags are stripped and the fields map by position: first current listeners, third peak,
        // fifth unique, sixth bitrate, and everything after the sixth comma is the title, commas
        // included.
        StreamMetadata status = ItemLoadTask.parse("<html><body>3,1,5,32,2,64,Artist - Song, Part 2</body></html>");
        assertEquals(3, status.getCurrentListeners());
        assertEquals(2, status.getUniqueListeners());
        assertEquals(5, status.getPeakListeners());
        assertEquals(64, status.getBitrate());
        assertEquals("Artist - Song, Part 2", status.getSongTitle());
        // A body without six commas, or with fields that are not numbers, gives null.
        assertNull(ItemLoadTask.parse("<html><body>Server busy</body></html>"));
        assertNull(ItemLoadTask.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void tickerRunsTheBlinkTaskUntilStopped() {
        AtomicInteger runs = new AtomicInteger();
        ProgressTicker ticker = new ProgressTicker(runs::incrementAndGet);
        // Starting twice does not double the runs: 2000 ms of main-looper time gives four runs,
        // and none follow stopBlinking.
        ticker.startBlinking();
        ticker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, runs.get());
        ticker.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, runs.get());
    }
}

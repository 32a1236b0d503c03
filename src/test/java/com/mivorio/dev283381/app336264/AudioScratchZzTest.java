package com.mivorio.dev283381.app336264;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScratchZzTest {
    @Test
    public void screenPlays() {
        Application app = RuntimeEnvironment.getApplication();
        for (String u : new String[]{"http://localhost:8000/stream1", "http://localhost:8000/stream2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(u), new ShadowMediaPlayer.MediaInfo(100000, 0));
        ServiceController<AudioService> sc = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), sc.get().onBind(new Intent()));
        Radio56198 a = Robolectric.buildActivity(Radio56198.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.play).performClick();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null)
            if (started.getComponent() != null && started.getComponent().getClassName().endsWith("AudioService")) sc.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("SCRATCH state=" + sc.get().getState() + " title=" + ((TextView) a.findViewById(R.id.track_title)).getText()
            + " time=" + ((TextView) a.findViewById(R.id.time_current)).getText() + " playVis=" + a.findViewById(R.id.play).getVisibility() + " pauseVis=" + a.findViewById(R.id.pause).getVisibility());
        a.findViewById(R.id.pause).performClick();
        while ((started = shadowOf(app).getNextStartedService()) != null) sc.get().onStartCommand(started, 0, 1);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("SCRATCH state=" + sc.get().getState() + " timeVis=" + a.findViewById(R.id.time_current).getVisibility());
        }
        a.findViewById(R.id.stop).performClick();
        while ((started = shadowOf(app).getNextStartedService()) != null) sc.get().onStartCommand(started, 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("SCRATCH state=" + sc.get().getState() + " title=" + ((TextView) a.findViewById(R.id.track_title)).getText()
            + " time=" + ((TextView) a.findViewById(R.id.time_current)).getText() + " timeVis=" + a.findViewById(R.id.time_current).getVisibility());
    }
}

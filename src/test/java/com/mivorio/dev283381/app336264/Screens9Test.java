package com.mivorio.dev283381.app336264;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Screens9Test {
    Application app;
    AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        for (String s : new String[] {"stream1", "stream2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + s), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    void runServices() {
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                service.onStartCommand(i, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void explore() {
        Radio56217 r = Robolectric.buildActivity(Radio56217.class).setup().get();
        ShadowLooper.idleMainLooper();
        r.getWindow().getDecorView();
        r.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Object sherlock = org.robolectric.util.ReflectionHelpers.callInstanceMethod(r, "getSherlock");
        com.actionbarsherlock.view.Menu m = org.robolectric.util.ReflectionHelpers.getField(sherlock, "mMenu");
        System.out.println("menu=" + m + " refresh=" + (m == null ? null : m.findItem(R.id.refresh)) + " stop=" + (m == null ? null : m.findItem(R.id.stop)));
        ListView lv = r.getListView();
        System.out.println("count=" + lv.getCount() + " child=" + lv.getChildCount());
        shadowOf(lv).performItemClick(1);
        runServices();
        System.out.println("state=" + service.getState() + " title=" + ((android.widget.TextView) r.findViewById(R.id.track_title)).getText());
        System.out.println("play=" + r.findViewById(R.id.play).getVisibility() + " pause=" + r.findViewById(R.id.pause).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        System.out.println("time=" + ((android.widget.TextView) r.findViewById(R.id.time_current)).getText());
        ContextMenuBuilder cm = new ContextMenuBuilder(r);
        r.onCreateContextMenu(cm, lv, new AdapterView.AdapterContextMenuInfo(lv.getChildAt(0), 0, 0));
        for (int k = 0; k < cm.size(); k++) System.out.println("ctx " + cm.getItem(k).getGroupId() + " " + cm.getItem(k).getTitle());
        if (m != null) { r.onOptionsItemSelected(m.findItem(R.id.goto_current_track)); ShadowLooper.idleMainLooper(); System.out.println("toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); }
    }
}

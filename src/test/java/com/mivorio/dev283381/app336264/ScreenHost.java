/*
 * Base class for the screen tests. Before each test it binds a Robolectric-built AudioService,
 * registers three streams with ShadowMediaPlayer, starts LocalRadioServer on a free port and
 * routes the stations' host and port to it; after the test it puts the proxy back and stops the
 * server. runServices drains the intents the screens started, passing AudioService intents to the
 * bound instance and each playlist manager's intent to a newly built IntentService. The static
 * helpers drive menus, context menus and AsyncTasks and read texts, idling the main looper after
 * each step so posted work has run.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import radio.LocalRadioServer;

/**
 * The host's part for the radio screens' tests, and the helpers they share. The screens bind a real
 * AudioService built by Robolectric, whose media player knows the stations; the intents the screens start
 * are handed to their services; the stations at http://localhost:8000/ are the local radio stand-in, started
 * on a free port and reached through a proxy for that address (the system's proxies are put back after).
 */
public abstract class ScreenHost {
    /**
     * Base the station URLs are built from. Its host and port are what the proxy sends to
     * radioPort.
     */
    static final String STATIONS = "http://localhost:8000/";

    Application app;
    AudioService service;
    LocalRadioServer radio;
    /** Where the proxy sends http://localhost:8000/: the radio stand-in, or what a test puts in its place. */
    volatile int radioPort;
    private ProxySelector systemProxies;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        service = bindAudioService(app);
        // Registers stream1 to stream3 with a duration of 600,000 ms and no preparation delay, so
        // the players can prepare them without real media.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATIONS + "stream" + i),
                    new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        radio = new LocalRadioServer();
        // Port 0 lets the server pick a free port, and the value returned is used as the port.
        radioPort = radio.start(0);
        // The supplier reads radioPort on every connection, so a test that changes the field
        // redirects later requests without installing a new selector.
        systemProxies = routeStations(() -> radioPort);
    }

    @After
    public void tearDown() {
        // The system's selector is put back before the radio stops.
        ProxySelector.setDefault(systemProxies);
        stopRadio();
    }

    /** The stations go off the air. */
    void stopRadio() {
        // The null check lets a test take the stations off the air early, after which tearDown's
        // call does nothing.
        if (radio != null) {
            radio.stop();
            radio = null;
        }
    }

    /** The screens bind AudioService: a real one, built by Robolectric. */
    static AudioService bindAudioService(Application app) {
        // The AudioService is created here, so the test and the screens share one instance.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Registers this instance's binder, so a screen binding to AudioService gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** Sends http://localhost:8000/ through a proxy at 127.0.0.1 on the given port; returns the selector it replaced. */
    static ProxySelector routeStations(IntSupplier port) {
        ProxySelector replaced = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only host localhost on port 8000 goes through the proxy; everything else
                // connects directly. A URI with no explicit port reports -1 and is not matched.
                return Collections.singletonList("localhost".equals(uri.getHost()) && uri.getPort() == 8000
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port.getAsInt()))
                        : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return replaced;
    }

    /** Runs the services the screens started (the audio service and the playlist managers); returns their actions. */
    List<String> runServices() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        // getNextStartedService removes each intent as it returns it. The loop ends when the queue
        // is empty, and services started while this runs are picked up too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every intent is given start id 1.
                service.onStartCommand(intent, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    // Each manager intent gets its own service instance, which is created, handles
                    // the intent on this thread and is destroyed.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idling after each service lets the screens handle its broadcasts before the next
            // intent runs.
            idle();
        }
        return actions;
    }

    <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // setup takes the activity through create, start, resume and visible. runServices then
        // handles what the screen started during those steps.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        runServices();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Menu optionsMenu(Activity screen) {
        // Invalidating and idling rebuilds the menu. The menu is then read from the mMenu field of
        // the object getSherlock returns.
        screen.invalidateOptionsMenu();
        idle();
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(screen, "getSherlock"), "mMenu");
    }

    static boolean option(SherlockListActivity screen, int id) {
        boolean handled = screen.onOptionsItemSelected(optionsMenu(screen).findItem(id));
        idle();
        return handled;
    }

    /** Long-presses a row and picks the context item with the given title. */
    static void contextItem(Activity screen, int row, String title) {
        // The screen must be a ListActivity, or the cast fails.
        ListView list = ((android.app.ListActivity) screen).getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu info carries the row's view, its position and the same number as its id.
        // getChildAt returns null for a row that is not laid out.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(row), row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item whose title matches is chosen. If none matches, an AssertionError
            // names the title.
            if (title.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context item " + title);
    }

    static void finish(Object task) throws Exception {
        ((AsyncTask<?, ?, ?>) task).get(10, TimeUnit.SECONDS);
        idle();
    }

    /** A static screen: its two streams are listed at once, without a refresh item. */
    static void assertListsItsStationsAtOnce(ListActivity screen) {
        ListView list = screen.getListView();
        assertEquals(2, list.getCount());
        assertEquals("Local Radio One", title(list, 0));
        assertEquals("Local Radio Two", title(list, 1));
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    /** An expandable screen: its playlist manager expands the playlist file, and the list shows it. */
    void assertListsTheExpandedStations(ListActivity screen) {
        // The screen has no adapter until its playlist manager has run. The expanded list arrives
        // only through runServices.
        assertNull(screen.getListAdapter());
        runServices();
        ListView list = screen.getListView();
        assertEquals(3, list.getCount());
        assertEquals("Local radio 1", title(list, 0));
        assertEquals("Local radio 3", title(list, 1));
        assertEquals("Local Radio Two", title(list, 2));
        assertNotNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static String title(ListView list, int row) {
        // The adapter's items must be AudioItems, and the title read is the item's own, not the
        // row's text.
        return ((AudioItem) list.getAdapter().getItem(row)).getTitle();
    }
}

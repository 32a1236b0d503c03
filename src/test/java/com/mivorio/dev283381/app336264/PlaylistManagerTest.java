/*
 * Drives each numbered playlist manager through its LOAD, SAVE, EXPAND and CANCEL actions the way
 * the platform would. An action intent is built for the manager class, which is found by
 * reflection. Robolectric creates and starts the IntentService, and waitFor polls the
 * application's recorded broadcasts until one of the expected names appears. A local HttpServer,
 * started for each test, answers every path with a two-entry playlist, and
 * ScreenHost.routeStations sends the stations' host and port to it through a proxy. The latches
 * let a test hold a download open so that a CANCEL can arrive in the middle of it, and listStatus
 * switches the server to error replies. Results are also checked through the STATUS value each
 * manager keeps in its own shared preferences.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The 18 playlist managers as Android starts them: an intent to the IntentService, the broadcast read back. Each
 * job runs on its own group of managers, so every manager is started once. The stations' playlist files
 * (http://localhost:8000/...) are served by an HTTP server in the test, reached through a proxy for that address.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix from which every action, broadcast, extra and class name below is assembled,
     * as in P + ".Radio" + n + ".PlaylistManager.broadcast." + name.
     */
    private static final String P = "com.mivorio.dev283381.app336264";
    /**
     * Body served for paths ending in .pls: two entries with only the first titled, so an expanded
     * first item carries the title "Pls One".
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8000/stream1\n"
            + "Title1=Pls One\nFile2=http://localhost:8000/stream3\n";
    /**
     * Body served for every other path: an extended M3U with one titled entry and then a bare
     * stream. Its two streams are the same as the PLS body's, so either format expands to the same
     * URIs.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,M3u One\nhttp://localhost:8000/stream1\n"
            + "http://localhost:8000/stream3\n";

    /**
     * Every manager class the tests know. The numbers are used only to build class, array,
     * preference and file names.
     */
    private static final int[] MANAGERS = {56197, 56198, 56199, 56200, 56201, 56204, 56206, 56208, 56210, 56213,
            56214, 56215, 56216, 56217, 56219, 56221, 56223, 56225};

    private Application app;
    private HttpServer server;
    private ProxySelector savedProxySelector;
    /**
     * Status the server replies with. It is volatile because the server's handler thread reads it
     * while a test thread sets it.
     */
    private volatile int listStatus = 200;
    /**
     * Counted down by every request the server receives, so a test can wait until a download has
     * really begun. A latch cannot be reset, so cancelStopsARunningExpand puts in a new one for
     * each manager.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts at zero, so requests are answered at once. A test that sets it to one holds every
     * reply until it is counted down or 10 seconds pass.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back after start. A backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for all paths. It runs on the server's own thread, not on the test's thread.
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                // The wait is bounded and its result ignored, so a request that is never released
                // is still answered after 10 seconds instead of hanging the download.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // answer now
            }
            String path = exchange.getRequestURI().getPath();
            // The format is chosen by suffix alone: a path such as /list.pls gets the PLS text and
            // any other path gets the M3U text.
            byte[] body = (path.endsWith(".pls") ? PLS : M3U).getBytes("UTF-8");
            // A length of -1 tells HttpServer that no body follows. For any status other than 200
            // the write below is therefore skipped, and the client sees an empty error reply.
            exchange.sendResponseHeaders(listStatus, listStatus == 200 ? body.length : -1);
            if (listStatus == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        final int port = server.getAddress().getPort();
        // The supplier captures the port once, after start. The selector it replaces is kept so
        // tearDown can put it back.
        savedProxySelector = ScreenHost.routeStations(() -> port);
    }

    @After
    public void tearDown() {
        // Lets go of any request still being held, so the handler thread is not left waiting while
        // the server stops.
        release.countDown();
        // The proxy is undone before the server stops, so later tests are not routed to a closed
        // port.
        ProxySelector.setDefault(savedProxySelector);
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    @Test
    public void loadsAFreshSavedPlaylist() throws Exception {
        // A file saved moments ago is far younger than the maximum age of one day, 24 * 3600 *
        // 1000 = 86,400,000 ms. The manager must therefore broadcast PLAYLIST_LOADED with the
        // playlist and store FRESH.
        for (int n : new int[] {56197, 56198, 56199}) {
            Playlist saved = staticPlaylist(n);
            new PlaylistSerializer(saved).save(app, file(n));
            Intent loaded = start(n, "LOAD", load(n, 24 * 3600 * 1000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_LOADED", loaded.getAction());
            Playlist playlist = loaded.getParcelableExtra(P + ".PlaylistManager.extra.PLAYLIST");
            assertEquals(saved.getId(), playlist.getId());
            assertEquals(2, playlist.size());
            // The second item comes from the static screen's arrays, which staticPlaylist uses for
            // every manager.
            assertEquals("http://localhost:8000/stream2", playlist.getItem(1).getUri());
            assertEquals("FRESH", status(n));
        }
    }

    @Test
    public void aPlaylistSavedADayAgoIsStale() throws Exception {
        for (int n : new int[] {56200, 56201, 56204}) {
            // The saved file's first line is its header, which holds the timestamp.
            new PlaylistSerializer(staticPlaylist(n)).save(app, file(n));
            File f = new File(app.getFilesDir(), file(n));
            List<String> lines = Files.readAllLines(f.toPath());
            // Rewrites the header to 25 hours ago, now minus 90,000,000 ms. That is past the
            // 86,400,000 ms maximum age, so the load is refused with STATUS STALE.
            lines.set(0, "{\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L) + "}");
            Files.write(f.toPath(), lines);
            Intent notLoaded = start(n, "LOAD", load(n, 24 * 3600 * 1000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals("STALE", notLoaded.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
        }
    }

    @Test
    public void aBrokenSavedFileIsNotLoaded() throws Exception {
        for (int n : new int[] {56198, 56200, 56208, 56223}) {
            savedFileWithBrokenLine(n, 1, "{\"items\": [");
            Intent notLoaded = start(n, "LOAD", load(n, 24 * 3600 * 1000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        }
    }

    @Test
    public void aSavedFileThatFailsToLoadIsALoadError() throws Exception {
        for (int n : MANAGERS) {
            savedFileWithBrokenLine(n, 0, "{\"timestamp\": ");
            Intent notLoaded = start(n, "LOAD", load(n, 24 * 3600 * 1000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            // The suffix check rejects only PLAYLIST_LOADED. Both PLAYLIST_NOT_LOADED and ERROR
            // pass, because what matters here is the ERROR_LOADING status.
            assertFalse("Radio" + n, notLoaded.getAction().endsWith("PLAYLIST_LOADED"));
            assertEquals("Radio" + n, "ERROR_LOADING", notLoaded.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
            assertEquals("Radio" + n, "ERROR_LOADING", status(n));
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        // onHandleIntent is protected on IntentService, so it is reached by reflection. This lets
        // the job run directly on the test's thread instead of the service's worker.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (int n : MANAGERS) {
            Intent expand = action(n, "EXPAND", expand(n, 56213, false));
            // The service is only created, not started, so the EXPAND has not run yet.
            IntentService service = Robolectric.buildIntentService(manager(n), expand).create().get();
            // The CANCEL goes through onStartCommand before the EXPAND is handled, so the job
            // starts out already cancelled. It must then report exactly one ERROR with
            // CANCELLED_EXPANDING.
            service.onStartCommand(action(n, "CANCEL", new Intent()), 0, 1);
            onHandleIntent.invoke(service, expand);
            int errors = 0;
            // Counts every ERROR this manager has broadcast so far. Each manager is started only
            // once per test, so earlier loop iterations add nothing to the count.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ((P + ".Radio" + n + ".PlaylistManager.broadcast.ERROR").equals(sent.getAction())) {
                    errors++;
                    assertEquals("Radio" + n, "CANCELLED_EXPANDING", sent.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
                }
            }
            assertEquals("Radio" + n, 1, errors);
            assertEquals("Radio" + n, "CANCELLED_EXPANDING", status(n));
        }
    }

    @Test
    public void aMissingFileIsNotFound() throws Exception {
        for (int n : new int[] {56206, 56208, 56210}) {
            // No file was saved for these managers in this test, so the load finds nothing and
            // reports NOT_FOUND.
            Intent notLoaded = start(n, "LOAD", load(n, 24 * 3600 * 1000L), "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals("NOT_FOUND", notLoaded.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
        }
    }

    @Test
    public void expandReplacesAPlaylistFileByItsStreamsAndSaves() throws Exception {
        // 56213's playlist file is a .pls, 56216's an .m3u; 56214 (no screen) is given 56213's arrays.
        int[][] managerAndArrays = {{56213, 56213}, {56214, 56213}, {56215, 56216}};
        // Each pair holds the manager that is run and the screen whose arrays and owner go into
        // the EXPAND. The expected first title follows from which playlist format that screen's
        // files point to.
        for (int[] pair : managerAndArrays) {
            int n = pair[0];
            String title = pair[1] == 56213 ? "Pls One" : "M3u One";
            // SAVE_AFTER_EXPANDING is true, so a PLAYLIST_SAVED broadcast follows the expanded
            // one.
            Intent expanded = start(n, "EXPAND", expand(n, pair[1], true), "PLAYLIST_EXPANDED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
            Playlist playlist = expanded.getParcelableExtra(P + ".PlaylistManager.extra.PLAYLIST");
            // Three items: the two streams from the downloaded playlist file come first, then
            // stream2 from the screen's own arrays.
            assertEquals(3, playlist.size());
            assertEquals("http://localhost:8000/stream1", playlist.getItem(0).getUri());
            assertEquals(title, playlist.getItem(0).getTitle());
            assertTrue(playlist.getItem(0).getSource().isLiveStream());
            assertEquals("http://localhost:8000/stream3", playlist.getItem(1).getUri());
            assertEquals("http://localhost:8000/stream2", playlist.getItem(2).getUri());
            // The owner follows the screen argument, not manager n, so manager 56214 ends up with
            // Radio56213 as its activity.
            assertEquals(P + ".Radio" + pair[1], playlist.getActivityClassName());

            // The save comes after the expanded broadcast, so the file is read back only once
            // PLAYLIST_SAVED has been seen.
            waitFor(n, "PLAYLIST_SAVED");
            PlaylistSerializer serializer = new PlaylistSerializer();
            serializer.load(app, file(n));
            assertEquals(3, serializer.readPlaylist(app).size());
        }
    }

    @Test
    public void savesThePlaylistItIsSent() throws Exception {
        for (int n : new int[] {56216, 56217}) {
            Intent intent = new Intent();
            intent.putExtra(P + ".PlaylistManager.extra.PLAYLIST", staticPlaylist(n));
            intent.putExtra(P + ".PlaylistManager.extra.FILENAME", file(n));
            // SAVE gets the playlist and the file name as extras. The file is then read back with
            // a fresh serializer to prove that it was written to disk.
            Intent saved = start(n, "SAVE", intent, "PLAYLIST_SAVED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
            assertEquals("SAVED", status(n));
            PlaylistSerializer serializer = new PlaylistSerializer();
            serializer.load(app, file(n));
            assertEquals("http://localhost:8000/stream1", serializer.readPlaylist(app).getItem(0).getUri());
        }
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        for (int n : new int[] {56219, 56221}) {
            // New latches for each manager: requested lets this thread wait until the download is
            // under way, and release holds the server's reply until the CANCEL has been delivered.
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            Intent expand = action(n, "EXPAND", expand(n, 56219, false));
            IntentService service = Robolectric.buildIntentService(manager(n), expand).create().get();
            // The IntentService's worker thread runs the EXPAND; CANCEL comes to onStartCommand on the main thread
            // while the playlist file is being downloaded.
            Thread worker = new Thread(() -> {
                try {
                    onHandleIntent.invoke(service, expand);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            // Fails the test if the worker never reaches the server within 10 seconds. After this
            // point the worker is blocked inside the download.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Start id 2 sets this command apart from the EXPAND. The CANCEL arrives while the
            // worker thread is still inside the request.
            service.onStartCommand(action(n, "CANCEL", new Intent()), 0, 2);
            // The reply is let go only after the cancel. The manager must then broadcast ERROR
            // with CANCELLED_EXPANDING instead of PLAYLIST_EXPANDED.
            release.countDown();
            // The join is bounded at 10 seconds. waitFor below still polls for up to 10 seconds
            // more if the worker is late.
            worker.join(10000);
            Intent error = waitFor(n, "ERROR", "PLAYLIST_EXPANDED");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.ERROR", error.getAction());
            assertEquals("CANCELLED_EXPANDING", error.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
        }
    }

    @Test
    public void aPlaylistFileThatCannotBeDownloadedIsAnExpandError() throws Exception {
        // Every request now gets a 404 with no body. The expand must fail with ERROR_EXPANDING,
        // and no file may be written even though SAVE_AFTER_EXPANDING is true.
        listStatus = 404;
        for (int n : new int[] {56208, 56223, 56225}) {
            Intent error = start(n, "EXPAND", expand(n, 56223, true), "PLAYLIST_EXPANDED", "ERROR");
            assertEquals(P + ".Radio" + n + ".PlaylistManager.broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(P + ".PlaylistManager.extra.STATUS"));
            assertFalse(new File(app.getFilesDir(), file(n)).exists());
        }
    }

    /** Manager n's playlist with the two streams of a static screen (56198). */
    private Playlist staticPlaylist(int n) throws Exception {
        // Always uses 56198's arrays, so every manager gets the same two streams. Only the name
        // and the owner carry n.
        return new PlaylistBuilder(app).setName("Radio" + n + "/radio_playlist_336264_283381_" + n)
                .addTracks(app, R.array.Radio56198_track_files, R.array.Radio56198_track_titles,
                        R.array.Radio56198_track_descriptions, R.array.Radio56198_track_types)
                .setOwner(P + ".Radio" + n).build();
    }

    /** Manager n's saved playlist file, with one of its two lines replaced by broken JSON. */
    private void savedFileWithBrokenLine(int n, int line, String text) throws Exception {
        new PlaylistSerializer(staticPlaylist(n)).save(app, file(n));
        File f = new File(app.getFilesDir(), file(n));
        // Index 0 is the timestamp header and index 1 the playlist body. The file is rewritten in
        // place, under the same name the manager will load.
        List<String> lines = Files.readAllLines(f.toPath());
        lines.set(line, text);
        Files.write(f.toPath(), lines);
    }

    /**
     * The age is a long in milliseconds. The tests pass 24 * 3600 * 1000 = 86,400,000.
     */
    private Intent load(int n, long maxAge) {
        Intent intent = new Intent();
        intent.putExtra(P + ".PlaylistManager.extra.FILENAME", file(n));
        intent.putExtra(P + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The EXPAND a screen sends: its empty expand request and its arrays. */
    private Intent expand(int n, int screen, boolean save) throws Exception {
        Intent intent = new Intent();
        // The playlist sent holds no tracks, only a name, AUTOMATIC expand mode and the owner. The
        // tracks arrive as the four resource ids that array looks up by name.
        intent.putExtra(P + ".PlaylistManager.extra.PLAYLIST", new PlaylistBuilder(app)
                .setName("Radio" + screen + "/radio_playlist_336264_283381_" + screen)
                .setExpandMode(ExpandMode.AUTOMATIC).setOwner(P + ".Radio" + screen).build());
        intent.putExtra(P + ".PlaylistManager.extra.FILES_RES_ID", array(screen, "files"));
        intent.putExtra(P + ".PlaylistManager.extra.TITLES_RES_ID", array(screen, "titles"));
        intent.putExtra(P + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        intent.putExtra(P + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", array(screen, "types"));
        intent.putExtra(P + ".PlaylistManager.extra.FILENAME", file(n));
        intent.putExtra(P + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    private Intent start(int n, String action, Intent extras, String... broadcasts) throws Exception {
        // Runs a single start command with id 1. The job may finish on the service's worker
        // thread, which is why the result is found by polling the broadcasts.
        Robolectric.buildIntentService(manager(n), action(n, action, extras)).create().startCommand(0, 1);
        return waitFor(n, broadcasts);
    }

    private Intent action(int n, String action, Intent extras) throws Exception {
        // The action string is scoped to manager n, and the explicit component sends the intent to
        // that manager's class.
        Intent intent = new Intent(P + ".Radio" + n + ".PlaylistManager.action." + action, null, app, manager(n));
        // putExtras copies every extra of the given intent; its action is not taken.
        intent.putExtras(extras);
        return intent;
    }

    /** The first broadcast of manager n with one of the names, waiting for the worker thread. */
    private Intent waitFor(int n, String... broadcasts) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds. Within one pass, the earliest recorded broadcast
        // that matches any name wins, whatever the order of the names.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                for (String name : broadcasts) {
                    if ((P + ".Radio" + n + ".PlaylistManager.broadcast." + name).equals(sent.getAction())) {
                        return sent;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast from Radio" + n + "_PlaylistManager");
    }

    private String status(int n) {
        // Mode 0 is private. The result is null if the manager has never written STATUS.
        return app.getSharedPreferences(P + ".Radio" + n + ".PlaylistManager", 0).getString("STATUS", null);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> manager(int n) throws ClassNotFoundException {
        // The unchecked cast rests on the class name following the pattern; an unknown n throws
        // ClassNotFoundException.
        return (Class<? extends IntentService>) Class.forName(P + ".Radio" + n + "_PlaylistManager");
    }

    private static int array(int n, String name) throws Exception {
        // Reads the static int field of the generated R.array by reflection; for example,
        // array(56213, "files") reads R.array.Radio56213_track_files. A screen without that array
        // throws NoSuchFieldException.
        return R.array.class.getField("Radio" + n + "_track_" + name).getInt(null);
    }

    private static String file(int n) {
        // For example, file(56197) is "Radio56197_playlist.json". It is a bare name, resolved in
        // the application's files directory.
        return "Radio" + n + "_playlist.json";
    }
}

/*
 * Exercises the audio cache end to end under Robolectric: AudioCacheService gets action intents,
 * and every service it asks for is taken from the shadow application's started-service queue and
 * run here. A local HttpServer on a free port serves four paths: a short body labelled audio/mpeg,
 * an HTML page under an mp3 path, an endless chunked stream, and one that stalls after its first
 * chunk. The last two block on the release latch, which tearDown opens before stopping the server
 * so their handler threads end. Results are read from the service's map, files on external storage
 * and recorded broadcasts.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The audio cache through its services as Android starts them: AudioCacheService gets its action
 * intents, and every service it starts (FileDownloader, AudioCacheSaver, AudioCacheLoader) is
 * started from the intent it sent. Tracks come from an HTTP server in the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix joined to every action and extra name; broadcasts() strips it plus the dot
     * after it.
     */
    private static final String P = "com.mivorio.dev283381.app336264";
    /**
     * Only the content type marks this body as audio, so a finished download is compared with it
     * byte for byte.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but audio/mpeg all the same".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Reused for every FileDownloader start so a cancel intent reaches the instance running the
     * download.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Created on the first start and then kept, so later actions reach the same service and its
     * map; a test that simulates a restart sets it back to null.
     */
    private ServiceController<AudioCacheService> cacheController;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back after start to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html>not found</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the server send a chunked body with no end known in advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            // await returns false on each 20 ms timeout, so a chunk goes out per tick until the
            // latch opens; an IOException from writing to a closed connection ends the loop early.
            try {
                // a slow track: a chunk every 20 ms until the test ends or the client goes away
                while (!release.await(20, TimeUnit.MILLISECONDS)) {
                    body.write(TRACK);
                    body.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
            exchange.close();
        });
        server.createContext("/stalled.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            // Flushing the first chunk lets the client see the download begin before the stall.
            exchange.getResponseBody().write(TRACK);
            exchange.getResponseBody().flush();
            try {
                // then sends nothing more until the test ends
                release.await();
            } catch (InterruptedException e) {
                // the test ended
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** Starts AudioCacheService with an action intent, as a screen's startService does. */
    private AudioCacheService start(String action, String extra, String value) {
        // For example action DOWNLOAD becomes P + ".AudioCache.action.DOWNLOAD" and extra FROM_URI
        // becomes P + ".extra.FROM_URI".
        Intent intent = new Intent(P + ".AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(P + ".extra." + extra, value);
        }
        // Only the first call builds and creates the service; later calls send another start
        // command to the same instance.
        if (cacheController == null) {
            cacheController = Robolectric.buildService(AudioCacheService.class, intent).create();
        }
        cacheController.withIntent(intent).startCommand(0, 1);
        return cacheController.get();
    }

    /** Starts the services that were asked for, the way Android would, and delivers broadcasts. */
    private void runStartedServices() {
        Intent intent;
        // The queue is popped until empty, so services started by the ones run here are also run
        // in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Downloads share one FileDownloader instance, while the saver and loader are built
            // fresh per intent and handleIntent runs their work on this thread.
            if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                }
                downloader.withIntent(intent).startCommand(0, 1);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
            }
        }
        // Idling the main looper delivers pending broadcasts, so the cache service hears the
        // results of the services just run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A file of the track's in the cache, as a finished download leaves it. */
    private static File storedFile(AudioCacheService service, String uri) throws IOException {
        // makePath gives the location inside the cache; the empty file is what a finished download
        // leaves, and setPath with setDownloaded record it in the map.
        File file = new File(service.makePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        return file;
    }

    /** Starts a download of uri, waits until it is under way, then cancels it as a screen would. */
    private void startThenCancel(AudioCacheService service, String uri) throws InterruptedException {
        service.startDownload(uri, false, false);
        runStartedServices();
        // Cancelling only once DOWNLOADING is seen makes the cancel hit a running transfer rather
        // than a queued one.
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        runStartedServices();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, running started services and the
        // looper each round so results from background threads are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runStartedServices();
        }
        // Checking once more after the loop makes a timeout fail with a message instead of passing
        // silently.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // For example P + ".AudioCache.broadcast.DOWNLOADED" becomes
            // "AudioCache.broadcast.DOWNLOADED".
            actions.add(intent.getAction().substring(P.length() + 1));
        }
        return actions;
    }

    private Intent lastBroadcast(String action) {
        // Keeps the last match so a repeated action yields its latest extras; null when no
        // broadcast matched.
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(P + "." + action)) {
                found = intent;
            }
        }
        return found;
    }

    /** A screen's queueCache, then the loader's LOADED: the cache service holds that file's map. */
    private AudioCacheService loadedService(String filename) {
        AudioCacheService service = start("START", null, null);
        service.queueCache(filename);
        runStartedServices();
        // Confirms the loader's result reached the service before the test goes on.
        assertEquals(filename, service.currentFileName);
        return service;
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndTheMapIsSaved() throws Exception {
        loadedService("Radio56197_cache.dat");
        String uri = base + "/track.mp3";
        // The DOWNLOAD action with the URI extra starts the download; waitFor keeps running
        // FileDownloader until the status reaches DOWNLOADED.
        AudioCacheService service = start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADED);

        assertTrue(service.isCached(uri));
        File file = new File(service.getPath(uri));
        // The file must land under Android/data/<package>/cache on external storage, which setUp
        // marks as mounted.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/" + P + "/cache"), file.getParentFile());
        assertEquals(new String(TRACK), new String(Files.readAllBytes(file.toPath())));
        assertTrue(broadcasts().containsAll(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.STATUS_CHANGE")));
        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + ".extra.TO_PATH"));

        // the map is saved when the service ends
        cacheController.destroy();
        runStartedServices();
        assertEquals("Radio56197_cache.dat", lastBroadcast("AudioCacheSaver.broadcast.SAVED").getStringExtra(P + ".extra.FILENAME"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "Radio56197_cache.dat").toPath())).contains("track.mp3"));
    }

    @Test
    public void cancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        AudioCacheService service = loadedService("Radio56198_cache.dat");
        String uri = base + "/slow.mp3";
        // slow.mp3 never ends on its own, so the download is still running when the cancel
        // arrives.
        startThenCancel(service, uri);
        waitFor(() -> service.getStatus(uri) == CacheState.CANCELLED);

        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertNotNull(lastBroadcast("FileDownloader.broadcast.CANCELLED"));

        // A server that stops sending in the middle of the track: the cancel ends that download too.
        String stalled = base + "/stalled.mp3";
        startThenCancel(service, stalled);
        // Sleeping for ItemLoadTask.TIMEOUT_MILLIS lets a read blocked on the silent connection
        // run past that timeout before the status is checked.
        Thread.sleep(ItemLoadTask.TIMEOUT_MILLIS);
        waitFor(() -> service.getStatus(stalled) == CacheState.CANCELLED);
    }

    @Test
    public void aDownloadServedAsHtmlFailsWithAnError() throws Exception {
        AudioCacheService service = loadedService("Radio56199_cache.dat");
        String uri = base + "/page.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        runStartedServices();
        // The server answers 200, so the error comes from the text/html content type, which the
        // broadcast's FILE extra names.
        waitFor(() -> service.getStatus(uri) == CacheState.ERROR);

        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(lastBroadcast("AudioCache.broadcast.ERROR").getStringExtra(P + ".extra.FILE").contains("text/html"));
    }

    @Test
    public void deleteRemovesACachedTrack() throws Exception {
        AudioCacheService service = loadedService("Radio56200_cache.dat");
        // No handler serves deleted.mp3; storedFile puts the file in the cache directly, so
        // nothing is fetched.
        String uri = base + "/deleted.mp3";
        File file = storedFile(service, uri);

        start("DELETE", "FROM_URI", uri);
        waitFor(() -> lastBroadcast("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // After a delete the entry stays in the map with status READY but is no longer cached.
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertEquals(file.getPath(), lastBroadcast("AudioCache.broadcast.DELETED").getStringExtra(P + ".extra.TO_PATH"));
    }

    @Test
    public void theMapIsSavedAndLoadedBackAcrossARestart() {
        AudioCacheService service = loadedService("Radio56201_cache.dat");
        // Three kinds of entry: a finished download, a queued one at progress 40, and, checked at
        // the end, a URI never added.
        service.setPath("http://a/1.mp3", "/x/1.mp3");
        service.setDownloaded("http://a/1.mp3", true);
        service.setStatusWithProgress("http://a/2.mp3", 40, CacheState.QUEUED);
        cacheController.destroy();
        runStartedServices();

        // Clearing the controller makes start build a new service instance, as after a restart,
        // loading the map by file name.
        cacheController = null;
        AudioCacheService restarted = start("LOAD_CACHE", "FILENAME", "Radio56201_cache.dat");
        runStartedServices();

        assertEquals("Radio56201_cache.dat", restarted.currentFileName);
        assertTrue(restarted.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", restarted.getPath("http://a/1.mp3"));
        assertEquals(CacheState.QUEUED, restarted.getStatus("http://a/2.mp3"));
        assertEquals(40, restarted.getItem("http://a/2.mp3").progress);
        assertFalse(restarted.contains("http://a/3.mp3"));
    }

    @Test
    public void aFileNeverSavedLoadsEmptyAndAnUnreadableOneIsAnError() throws Exception {
        // A file that was never written loads as an empty map rather than an error.
        AudioCacheService service = loadedService("never_saved.dat");
        assertFalse(service.contains("http://a/1.mp3"));

        Files.write(new File(app.getFilesDir(), "broken.dat").toPath(), "{not json".getBytes());
        // Invalid JSON makes the loader broadcast ERROR, and the service keeps its previous file
        // name.
        service.loadCache("broken.dat");
        runStartedServices();
        assertNotNull(lastBroadcast("AudioCacheLoader.broadcast.ERROR"));
        assertEquals("never_saved.dat", service.currentFileName);
    }

    @Test
    public void startDownloadReusesAStoredFileRedownloadsAVanishedOneAndNeedsMountedStorage() throws Exception {
        AudioCacheService service = loadedService("Radio56204_cache.dat");
        String uri = base + "/track.mp3";
        File file = storedFile(service, uri);

        // With the file present, startDownload returns true without starting a service: the status
        // stays READY and ALREADY_IN_CACHE carries the true passed as third argument in its
        // AUTOPLAY extra.
        assertTrue(service.startDownload(uri, false, true));
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertTrue(lastBroadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(P + ".extra.AUTOPLAY", false));
        assertNull(shadowOf(app).getNextStartedService());

        file.delete();
        assertTrue(service.startDownload(uri, false, false));
        assertEquals(CacheState.QUEUED, service.getStatus(uri));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("audio/*", download.getStringExtra(P + ".extra.ACCEPT_HEADER"));

        // With storage unmounted startDownload refuses and adds no entry for the URI.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(service.startDownload(base + "/other.mp3", false, false));
        assertFalse(service.contains(base + "/other.mp3"));
    }

    @Test
    public void theMapTravelsAsAParcelWithoutItsListener() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> changes = new ArrayList<>();
        map.setListener((uri, status) -> changes.add(uri + "=" + status));
        map.setStatus("http://a/1.mp3", CacheState.QUEUED);
        // The repeated QUEUED and the downloaded and path changes fire no callback, so only one
        // status change is recorded.
        map.setStatus("http://a/1.mp3", CacheState.QUEUED);
        map.setDownloaded("http://a/1.mp3", true);
        map.setPath("http://a/1.mp3", "/x/1.mp3");
        assertEquals(List.of("http://a/1.mp3=QUEUED"), changes);

        Parcel parcel = Parcel.obtain();
        // Written and read back as a Parcelable, the copy keeps the data but not the listener, so
        // its status change below records nothing.
        parcel.writeParcelable(map, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.isCached("http://a/1.mp3"));
        assertEquals("/x/1.mp3", copy.getPath("http://a/1.mp3"));
        copy.setStatus("http://a/1.mp3", CacheState.DOWNLOADING);
        assertEquals(1, changes.size());
        // An unknown URI gives an empty path, status NONE and an uncached item rather than null.
        assertEquals("", copy.getPath("http://a/2.mp3"));
        assertEquals(CacheState.NONE, copy.getStatus("http://a/2.mp3"));
        assertFalse(copy.getItem("http://a/2.mp3").isCached());
    }
}

/*
 * Runs the three track-info loaders to completion and checks what they hand to their callbacks.
 * ItemLoadTask gets a station's status from a LocalRadioServer that the test starts. AssetLoadTask
 * and MetadataLoader read tags registered beforehand with Robolectric's
 * ShadowMediaMetadataRetriever. Each callback stores its result in an AtomicReference, which is
 * read after finish returns.
 */
package com.mivorio.dev283381.app336264;

import static com.mivorio.dev283381.app336264.ScreenHost.finish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import radio.LocalRadioServer;

/** The track-info lookups: a live stream's server status, the tags of an asset or a file, a failed lookup. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Test
    public void liveStreamStatusComesFromTheStationsServer() throws Exception {
        LocalRadioServer server = new LocalRadioServer();
        int port = server.start(0);
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:" + port + "/stream2").openConnection();
        try (InputStream in = listener.getInputStream()) {
            // Reading one 417-byte frame makes sure the server is streaming to this connection, so
            // it counts as one listener in the status below.
            in.read(new byte[417]);
            AtomicReference<StreamMetadata> result = new AtomicReference<>();
            ItemLoadTask task = new ItemLoadTask(result::set);
            // The task is given the address of /stream1, while the values asserted below are those
            // of the server's status line.
            finish(task.execute("http://localhost:" + port + "/stream1"));

            StreamMetadata status = result.get();
            assertEquals(1, status.getStreamStatus());
            assertEquals(1, status.getCurrentListeners());
            assertEquals(1, status.getUniqueListeners());
            assertEquals(1, status.getPeakListeners());
            assertEquals(32, status.getMaxListeners());
            assertEquals(128, status.getBitrate());
            // The title names station 1 and song 1, since the server numbers a new silent song
            // every minute from its start.
            assertEquals("Local radio 1 - Silence 1", status.getSongTitle());
        } finally {
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void aFailedStatusLookupGivesTheEmptyResult() throws Exception {
        LocalRadioServer server = new LocalRadioServer();
        int port = server.start(0);
        // Stopping the server right after it starts leaves a port with nothing listening, so the
        // lookup fails.
        server.stop();
        AtomicReference<StreamMetadata> result = new AtomicReference<>();
        finish(new ItemLoadTask(result::set).execute("http://localhost:" + port + "/stream1"));
        // assertSame: a failed lookup must give the very instance that StreamMetadata.empty()
        // returns.
        assertSame(StreamMetadata.empty(), result.get());
    }

    @Test
    public void assetTagsAreReadThroughItsFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[1024]);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor asset = new AssetFileDescriptor(pfd, 0, 1024);
        // The shadow retriever finds metadata by data source, so the key is built from the same
        // descriptor, offset 0 and length 1024 that the asset carries.
        DataSource source = DataSource.toDataSource(pfd.getFileDescriptor(), 0, 1024);
        // No artist tag: the album artist stands in.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AtomicReference<TrackInfo> result = new AtomicReference<>();
        finish(new AssetLoadTask(result::set).execute(asset));
        assertEquals("Band", result.get().getArtist());
        assertEquals("Album", result.get().getAlbum());
        assertEquals("1999", result.get().getYear());
    }

    @Test
    public void fileTagsAreReadFromItsPath() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        AtomicReference<TrackInfo> result = new AtomicReference<>();
        finish(new MetadataLoader(result::set).execute("/sdcard/a.mp3"));
        assertEquals("Singer", result.get().getArtist());
        // Only the artist is registered; a tag that is missing must come back as an empty string.
        assertEquals("", result.get().getAlbum());
    }
}

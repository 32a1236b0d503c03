/*
 * Checks playlist data on its own, without any services. A playlist with every field set is saved
 * by PlaylistSerializer and read back, then sent through a Parcel, and both copies must give the
 * same JSON as the original. The tests also check Playlist.isExpandable against screens' type and
 * file arrays. Finally they check PlaylistAdapter's rows for titles, descriptions and the marker
 * on the current item.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: the saved JSON, which screens expand, and the list rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedOrParcelledPlaylistReadsBackWithAllItsFields() throws Exception {
        // The second track has a null title and an empty description and is typed asset, so
        // missing values must survive the round trip as well.
        Playlist p = new PlaylistBuilder("Radio56197/radio_playlist_336264_283381_56197", "x.Radio56197")
                .setTitle("Title").setDescription("Description").setImage(7).setOptions(3).setType("radio")
                .setAutoPlay(true).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ALL_TRACKS)
                .addTracks(new String[] {"http://h/a.mp3", "music/b.mp3"}, new String[] {"A", null},
                        new String[] {"Desc A", ""}, new String[] {"file", "asset"})
                .build();
        p.setCurrentIndex(1);
        p.setPlaybackState(PlaybackState.Paused);
        // These item fields are set directly rather than through the builder, so the round trip
        // also covers fields the builder does not set.
        p.getItem(0).artist = "Artist";
        p.getItem(0).album = "Album";
        p.getItem(0).year = "1999";
        p.getItem(0).composer = "Composer";

        new PlaylistSerializer(p).save(app, "round_trip.json");
        PlaylistSerializer serializer = new PlaylistSerializer();
        // load reads the header's timestamp and id. readPlaylist then builds the playlist from
        // what was loaded.
        serializer.load(app, "round_trip.json");
        // The timestamp is taken when saving, so it must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - serializer.timestamp) < 60000);
        assertEquals(p.getId(), serializer.id);
        Playlist q = serializer.readPlaylist(app);

        // Comparing the toJson text covers every serialized field at once. The checks after it pin
        // fields one by one.
        assertEquals(PlaylistSerializer.toJson(p).toString(), PlaylistSerializer.toJson(q).toString());
        assertEquals("x.Radio56197", q.getActivityClassName());
        assertEquals(PlaylistMode.SHUFFLE, q.getPlaylistMode());
        assertEquals(PlaybackState.Paused, q.getPlaybackState());
        assertEquals(1, q.getCurrentIndex());
        assertEquals("Composer", q.getItem(0).getComposer());
        assertNull(q.getItem(1).getTitle());
        assertTrue(q.getItem(1).isAsset());
        // The first track is an http URL typed file, and it must be reported as cacheable.
        assertTrue(q.getItem(0).isCacheable());

        // Intents carry the playlist through a Parcel, which keeps the same fields.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(p, 0);
        // Rewinds the parcel; otherwise reading would start at the end of what was written.
        parcel.setDataPosition(0);
        Playlist r = parcel.readParcelable(Playlist.class.getClassLoader());
        parcel.recycle();
        assertEquals(PlaylistSerializer.toJson(p).toString(), PlaylistSerializer.toJson(r).toString());
    }

    @Test
    public void aPlaylistIsExpandableOnlyWithAPlaylistFileEntry() {
        // The decision uses the type and file arrays together. The screens 56197 and 56199 list a
        // playlist-file entry.
        assertTrue(Playlist.isExpandable(app, R.array.Radio56197_track_types, R.array.Radio56197_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Radio56199_track_types, R.array.Radio56199_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio56198_track_types, R.array.Radio56198_track_files));
        // A playlist file URL typed as a stream is played as it is.
        assertFalse(Playlist.isExpandable(app, R.array.Radio56198_track_types, R.array.Radio56197_track_files));
    }

    @Test
    public void rowsShowTheStationsAndMarkTheCurrentOne() {
        Playlist p = new PlaylistBuilder(app).setName("Radio56198/radio_playlist_336264_283381_56198")
                .addTracks(app, R.array.Radio56198_track_files, R.array.Radio56198_track_titles,
                        R.array.Radio56198_track_descriptions, R.array.Radio56198_track_types)
                .build();
        // Index 1 is current, so only the second row must be marked as playing and activated.
        p.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(app, p, R.layout.audio_list_row_radio56198);
        FrameLayout parent = new FrameLayout(app);

        assertEquals(2, adapter.getCount());
        // A null convertView makes the adapter build a new row view.
        View first = adapter.getView(0, null, parent);
        View second = adapter.getView(1, null, parent);
        assertEquals("Local Radio One", ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream from the local radio server",
                ((TextView) first.findViewById(R.id.row_description)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_playing).getVisibility());
        assertTrue(second.isActivated());

        // Not playing, prev moves the selection, and the rows show it.
        p.moveToPrevious();
        // The old rows are passed back as convertView, which checks that reused views take on the
        // new current index.
        assertEquals(View.VISIBLE, adapter.getView(0, first, parent).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getView(1, second, parent).findViewById(R.id.row_playing).getVisibility());

        // Titles and descriptions are null, so the row falls back to showing the URI as its title.
        Playlist other = new PlaylistBuilder(app).addTracks(new String[] {"http://localhost:8000/stream9"},
                null, null, new String[] {"stream"}).build();
        // setPlaylist swaps the data under the same adapter, and the count follows the new
        // playlist.
        adapter.setPlaylist(other);
        assertEquals(1, adapter.getCount());
        assertEquals("http://localhost:8000/stream9",
                ((TextView) adapter.getView(0, null, parent).findViewById(R.id.row_title)).getText().toString());
    }
}

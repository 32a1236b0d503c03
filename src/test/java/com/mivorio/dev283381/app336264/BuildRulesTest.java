/*
 * Checks small helpers under Robolectric: duration formatting, XML pull reading, ComponentWeight
 * equality and hashing, ParcelMaps round trips and PlayerReleaser releasing only once.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Xml;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/** The rules carried by the first commit's small files that build with R and the jar alone. */
@RunWith(RobolectricTestRunner.class)
public class BuildRulesTest {

    @Test
    public void formatMillisPicksHoursMinutesOrZero() {
        // Hours appear only from 3600000 ms up; below that minutes are unpadded and seconds two
        // digits, so 3725000 ms, 1 h 2 min 5 s, shows 1:02:05.
        assertEquals("1:02:05", DurationFormat.formatMillis(3725000));
        assertEquals("1:00:00", DurationFormat.formatMillis(3600000));
        assertEquals("59:59", DurationFormat.formatMillis(3599999));
        assertEquals("1:05", DurationFormat.formatMillis(65000));
        assertEquals("0:01", DurationFormat.formatMillis(1000));
        // Partial seconds are dropped, so 999 ms shows 0:00, and negative input shows 0:00 too.
        assertEquals("0:00", DurationFormat.formatMillis(999));
        assertEquals("0:00", DurationFormat.formatMillis(-5000));
    }

    @Test
    public void xmlReaderReadsTextToEndTagAndAttributesIgnoringCase() throws Exception {
        // Attributes are read while the parser sits on the start tag of track.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader("<track Title=\"A\" empty=\"\"><name>Radio one</name><next/></track>"));
        parser.nextTag();
        // Attribute names match ignoring case, Title for title; a missing, empty or null name
        // gives an empty string, never null.
        assertEquals("A", XmlReader.readAttribute(parser, "title"));
        assertEquals("", XmlReader.readAttribute(parser, "empty"));
        assertEquals("", XmlReader.readAttribute(parser, "missing"));
        assertEquals("", XmlReader.readAttribute(parser, ""));
        assertEquals("", XmlReader.readAttribute(parser, null));

        parser.nextTag();
        // readText returns the element's text and leaves the parser on its END_TAG, so nextTag
        // moves on to the following element.
        assertEquals("Radio one", XmlReader.readText(parser));
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertEquals("name", parser.getName());
        parser.nextTag();
        assertEquals("next", parser.getName());
    }

    @Test
    public void componentWeightEqualityAndHash() {
        ComponentName name = new ComponentName("a.b", "a.b.Share");
        ComponentWeight w = new ComponentWeight(name, 5L, 1.5f);
        // The string form package/.Class parses to the same component, so both constructors give
        // equal weights with equal hashes.
        assertEquals(w, new ComponentWeight("a.b/.Share", 5L, 1.5f));
        assertEquals(w.hashCode(), new ComponentWeight("a.b/.Share", 5L, 1.5f).hashCode());
        assertNotEquals(w, new ComponentWeight(name, 6L, 1.5f));
        assertNotEquals(w, new ComponentWeight(name, 5L, 2f));
        // Weights compare by their bits: 0.0 and -0.0 differ, NaN equals NaN.
        assertNotEquals(new ComponentWeight(name, 5L, 0f), new ComponentWeight(name, 5L, -0f));
        assertEquals(new ComponentWeight(name, 5L, Float.NaN), new ComponentWeight(name, 5L, Float.NaN));
        // Times that differ only in the high 32 bits hash differently.
        assertNotEquals(new ComponentWeight(name, 1L, 1f).hashCode(),
                new ComponentWeight(name, 1L | (1L << 32), 1f).hashCode());

        // An unparseable name gives a null component, which equals and hashCode accept.
        ComponentWeight unnamed = new ComponentWeight("no-slash", 5L, 1.5f);
        assertNull(unnamed.activity);
        assertEquals(unnamed, new ComponentWeight("no-slash", 5L, 1.5f));
        assertEquals(unnamed.hashCode(), new ComponentWeight("no-slash", 5L, 1.5f).hashCode());
        assertNotEquals(unnamed, w);
        assertNotEquals(w, unnamed);

        // toString prints the float weight's exact binary value, here 0.1f as
        // 0.100000001490116119384765625.
        assertTrue(new ComponentWeight(name, 5L, 0.1f).toString()
                .endsWith("; weight:0.100000001490116119384765625]"));
    }

    @Test
    public void parcelMapsRoundTripAndEmptyCases() {
        Bundle one = new Bundle();
        one.putString("k", "v");
        Map<String, Bundle> map = new HashMap<>();
        map.put("first", one);
        map.put("second", new Bundle());

        Parcel parcel = Parcel.obtain();
        // A null map is written too and reads back as an empty map, as does reading from a null
        // parcel.
        ParcelMaps.writeMap(map, parcel);
        ParcelMaps.writeMap(null, parcel);
        parcel.setDataPosition(0);
        // Reads go in write order from position 0: first the two-entry map, then the empty one.
        Map read = ParcelMaps.readMap(parcel, Bundle.class);
        // Keys survive and Bundle values keep their contents; the empty Bundle entry is kept too.
        assertEquals(map.keySet(), read.keySet());
        assertEquals("v", ((Bundle) read.get("first")).getString("k"));
        assertTrue(ParcelMaps.readMap(parcel, Bundle.class).isEmpty());
        parcel.recycle();

        assertTrue(ParcelMaps.readMap(null, Bundle.class).isEmpty());
    }

    @Test
    public void playerReleaserReleasesOnce() {
        int[] releases = {0};
        // The subclass counts release calls so the test sees that a second run does not release
        // again.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void release() {
                releases[0]++;
                super.release();
            }
        };
        PlayerReleaser releaser = new PlayerReleaser(player);
        releaser.run();
        releaser.run();
        assertEquals(1, releases[0]);
    }
}

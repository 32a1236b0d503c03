/*
 * Runs SetRingtoneService synchronously, with an audio item and a sound type, and reads the
 * outcome from the suffix of the last broadcast action. External storage is marked as mounted
 * before each test. Success is checked by opening the URI RingtoneManager now reports for that
 * type and comparing its bytes with the source file's contents.
 */
package com.mivorio.dev283381.app336264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** SetRingtoneService started with the intent the screens' set-sound methods send. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the extras and the broadcast actions. setSound strips it, leaving names
     * such as RINGTONE_SET or ERROR.
     */
    private static final String P = "com.mivorio.dev283381.app336264.SetRingtoneService.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The storage state is set before every test, so the service always finds external storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", "");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the job on this thread, so its broadcast is already recorded when the
        // call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast counts, so earlier calls in the same test do not affect the
        // result.
        return sent.get(sent.size() - 1).getAction().substring(P.length());
    }

    private static File write(File file, String content) throws Exception {
        // Parent folders are created first, because the cache path may point into folders that do
        // not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    @Test
    public void aLocalOrCachedFileBecomesEachOfTheThreeSounds() throws Exception {
        File bell = write(new File(app.getFilesDir(), "bell.mp3"), "bell");
        String chimeUrl = "http://localhost:8000/chime.mp3";
        // The chime is written where AudioCacheMap.EMPTY.makePath places the cached copy of that
        // URL, so the service finds it without a download.
        write(new File(AudioCacheMap.EMPTY.makePath(chimeUrl)), "chime");
        File alarm = write(new File(app.getFilesDir(), "wake.ogg"), "wake");
        // Three ways of naming a local file (a plain path, a cached URL and a file URI), each
        // paired with a different sound type and its expected content.
        Object[][] cases = {
            {new AudioItem(bell.getPath(), "Bell", null, AudioFormat.FILE), RingtoneManager.TYPE_RINGTONE, "bell"},
            {new AudioItem(chimeUrl, "Chime", null, AudioFormat.FILE), RingtoneManager.TYPE_NOTIFICATION, "chime"},
            {new AudioItem(Uri.fromFile(alarm).toString(), "Wake", null, AudioFormat.FILE), RingtoneManager.TYPE_ALARM, "wake"},
        };
        for (Object[] c : cases) {
            int type = (Integer) c[1];
            assertEquals("RINGTONE_SET", setSound((AudioItem) c[0], type));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals(((String) c[2]).getBytes(), in.readAllBytes());
            }
        }
    }

    @Test
    public void aTrackNotDownloadedOrAnotherTypeIsAnError() throws Exception {
        // The URL has no cached copy, so the service reports ERROR and the ringtone stays unset.
        assertEquals("ERROR", setSound(new AudioItem("http://localhost:8000/not-cached.mp3", "Gone", null, AudioFormat.FILE),
                RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        File bell = write(new File(app.getFilesDir(), "bell.mp3"), "bell");
        // The file exists this time, but TYPE_ALL is not one of the three sounds, so the result is
        // still ERROR.
        assertEquals("ERROR", setSound(new AudioItem(bell.getPath(), "Bell", null, AudioFormat.FILE), RingtoneManager.TYPE_ALL));
    }
}

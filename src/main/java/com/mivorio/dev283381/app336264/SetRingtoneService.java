/*
 * Handles one intent per call on the IntentService worker thread. It picks the public folder for
 * the requested type, opens the sound's bytes from an asset, cache file or plain path, inserts a
 * new media store row, copies the bytes into it and makes that row the system default. Any
 * IOException or RuntimeException along the way turns the result into ERROR, including one from a
 * null item or an unknown type. The broadcast action is the package prefix plus the result, and it
 * is delivered only within this app's package.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (AUDIO_ITEM) as the ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * the three RingtoneManager types). The sound is copied into the media store, in the public
 * folder of its type on external storage: an asset from AUDIO_FOLDER in the app's assets, a
 * downloadable file from its cache file, any other file from its path. The copy is then made the
 * default for the type. Broadcasts RINGTONE_SET, or ERROR when any step fails (no such file,
 * storage not writable, another type).
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev283381.app336264.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to 0, which matches none of the three RingtoneManager cases
        // below and so ends in ERROR.
        int type = intent.getIntExtra("com.mivorio.dev283381.app336264.SetRingtoneService.RINGTONE_TYPE", 0);
        String result = "RINGTONE_SET";
        try {
            String directory;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            String uri = item.getUri();
            Uri sound;
            InputStream in;
            // An asset path gets the folder as prefix only when a folder is given: folder "sounds"
            // and uri "a.mp3" open "sounds/a.mp3", while a null or empty folder opens the uri as
            // it is.
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
            } else if (item.isCacheable()) {
                in = new FileInputStream(AudioCacheMap.EMPTY.makePath(uri));
            } else {
                in = new FileInputStream(Uri.parse(uri).getPath());
            }
            // The inner try closes the input stream even when the insert or the copy fails.
            try {
                // The last path segment of the uri is used three ways: as the display name, for
                // the extension lookup, and as the file name in the pre-Q path.
                String name = Uri.parse(uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.toString());
                // An unknown or missing extension gives null, and then no MIME type is stored.
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
                if (mimeType != null) {
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
                // Exactly one of the three flags is true, matching the type checked in the switch
                // above.
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                // From Android 10 the media store places the file by relative path. Older versions
                // need an absolute DATA path in the public directory, which is created first if it
                // is absent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
                }
                // Insert returns null when no row can be made; that case is turned into an
                // IOException so it ends in ERROR.
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound == null) {
                    throw new IOException("Not entered into the media store: " + name);
                }
                OutputStream out = getContentResolver().openOutputStream(sound);
                try {
                    // Copies in 8 KB chunks until read returns -1, writing only the n bytes read
                    // each time.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // This line runs only when the copy finished without an exception, so the default is
            // never set to a row whose copy failed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The action ends in RINGTONE_SET or ERROR, and setPackage keeps the broadcast inside this
        // app.
        Intent broadcast = new Intent("com.mivorio.dev283381.app336264.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}

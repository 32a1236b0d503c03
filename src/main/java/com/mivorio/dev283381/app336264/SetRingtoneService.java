package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track (AUDIO_ITEM) as the ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * the three RingtoneManager types). The sound is copied to external storage, into the public
 * folder of its type: an asset from AUDIO_FOLDER in the app's assets, a downloadable file from its
 * cache file, any other file from its path. The copy is entered into the media store and made
 * the default for the type. Broadcasts RINGTONE_SET, or ERROR when any step fails (no such file,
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
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
            } else if (item.isCacheable()) {
                in = new FileInputStream(AudioCacheMap.EMPTY.makePath(uri));
            } else {
                in = new FileInputStream(Uri.parse(uri).getPath());
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, Uri.parse(uri).getLastPathSegment());
            try {
                dir.mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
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
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.toString());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (sound == null) {
                throw new IOException("Not entered into the media store: " + file);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = "ERROR"; e.printStackTrace(); // DEBUG-CACHE
        }
        Intent broadcast = new Intent("com.mivorio.dev283381.app336264.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }
}

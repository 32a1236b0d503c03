/*
 * Runs the cache's HTTP downloads as a started service. Each start intent either begins a Download
 * on a new thread, keyed by its source URL, or cancels the one already running. The downloads map
 * is written only on the main thread: by onStartCommand, and by the removal each worker posts
 * through the handler after its final broadcast. The service stops once the map is empty.
 */
package com.mivorio.dev283381.app336264;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads a track URL (FROM_URI) into its cache file (TO_PATH), each on its own thread, and
 * reports by broadcast: DOWNLOADING once the server's answer is accepted, then DOWNLOADED,
 * CANCELLED or ERROR. The Accept header is sent as given; a response whose content type starts
 * with one of UNACCEPTABLE_MIME_TYPES is an error. A CANCEL intent for a URL stops its running
 * download; a cancelled or failed download leaves no file behind. The service stops itself when
 * no download is left.
 */
public class FileDownloader extends Service {
    /**
     * Action of a start intent that cancels the download whose FROM_URI extra matches; this action
     * never starts a download.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev283381.app336264.FileDownloader.action.CANCEL";

    /**
     * Created with the service on the main thread, so posted runnables run there and every change
     * to the map stays on one thread.
     */
    private final Handler handler = new Handler();
    /**
     * Running downloads keyed by source URL. A key stays until its worker has broadcast its
     * result, which blocks a second start for the same URL.
     */
    private final HashMap<String, Download> downloads = new HashMap<String, Download>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancel();
            }
        } else if (fromUri != null && !downloads.containsKey(fromUri)) {
            Download download = new Download(fromUri,
                    intent.getStringExtra("com.mivorio.dev283381.app336264.extra.TO_PATH"),
                    intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ACCEPT_HEADER"),
                    intent.getStringArrayListExtra("com.mivorio.dev283381.app336264.extra.UNACCEPTABLE_MIME_TYPES"),
                    intent.getBooleanExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", false));
            downloads.put(fromUri, download);
            // Added to the map before the thread starts, so a cancel that arrives next finds it.
            new Thread(download).start();
        }
        // Covers intents that started nothing, such as an ignored cancel, so the service does not
        // linger with no work.
        if (downloads.isEmpty()) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Intent broadcast(String result, String fromUri) {
        // The action name is the broadcast prefix plus the result, such as
        // ...broadcast.DOWNLOADED; setPackage limits delivery to this app.
        Intent intent = new Intent("com.mivorio.dev283381.app336264.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra("com.mivorio.dev283381.app336264.extra.FROM_URI", fromUri);
        return intent;
    }

    private final class Download implements Runnable {
        final String fromUri;
        final String toPath;
        final String accept;
        final ArrayList<String> unacceptable;
        final boolean autoplay;
        /**
         * Volatile because it is set on the main thread and read by the worker thread in its copy
         * loop.
         */
        volatile boolean cancelled;

        Download(String fromUri, String toPath, String accept, ArrayList<String> unacceptable, boolean autoplay) {
            this.fromUri = fromUri;
            this.toPath = toPath;
            this.accept = accept;
            this.unacceptable = unacceptable;
            this.autoplay = autoplay;
        }

        /** Called on the main thread; the download stops at its next read, or when a stalled read times out. */
        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            Intent result;
            File file = new File(toPath);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                // Both timeouts use ItemLoadTask's value, so a stalled connect or read ends in an
                // IOException instead of hanging.
                connection.setConnectTimeout(ItemLoadTask.TIMEOUT_MILLIS);
                connection.setReadTimeout(ItemLoadTask.TIMEOUT_MILLIS);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any status other than 200, including 206, is treated as an error before the file
                // is written.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                // Prefix match: for example, an entry text/html rejects text/html; charset=UTF-8.
                // A missing content type or a missing list skips the check.
                if (type != null && unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        if (type.startsWith(mimeType)) {
                            throw new IOException("Unacceptable content type " + type + " for " + fromUri);
                        }
                    }
                }
                Intent downloading = broadcast("DOWNLOADING", fromUri);
                downloading.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", toPath);
                // Sent before any body bytes are read, so receivers learn the target path as the
                // transfer begins.
                sendBroadcast(downloading);
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // cancelled is checked before each read, so at most one more buffer is written
                    // after a cancel.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams close even when a read or write throws; the exception then
                    // reaches the catch, which deletes the partial file.
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                result = broadcast("DOWNLOADED", fromUri);
                result.putExtra("com.mivorio.dev283381.app336264.extra.TO_PATH", toPath);
                result.putExtra("com.mivorio.dev283381.app336264.extra.AUTOPLAY", autoplay);
            } catch (IOException e) {
                file.delete();
                // Any IOException that follows a cancel is reported as CANCELLED, not ERROR, even
                // if a read failed on its own.
                if (cancelled) {
                    result = broadcast("CANCELLED", fromUri);
                } else {
                    result = broadcast("ERROR", fromUri);
                    // String.valueOf turns a null message into the text "null", so the extra is
                    // never null.
                    result.putExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            sendBroadcast(result);
            // Removal is posted to the main thread so only that thread touches the map; the same
            // URL can be started again once this has run.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloads.remove(fromUri);
                    if (downloads.isEmpty()) {
                        stopSelf();
                    }
                }
            });
        }
    }
}

/*
 * Fetches a status page from the stream's own server on the AsyncTask worker thread, parses it
 * into a StreamMetadata and delivers it on the UI thread. doInBackground rebuilds the URL and
 * checks the response, then passes the body to read and to parse. Every failure ends in
 * StreamMetadata.empty(), so the listener receives a result unless the task was cancelled.
 */
package com.mivorio.dev283381.app336264;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's server for the stream URI given as the first argument, and
 * reports it to the listener on the UI thread. The status is the server's SHOUTcast status line,
 * served at /7.html beside the stream: current listeners, stream status, peak listeners, max
 * listeners, unique listeners, bitrate, song title.
 */
public final class ItemLoadTask extends AsyncTask<String, Void, StreamMetadata> implements TrackInfoTask {
    /**
     * The connect and the read each wait up to ten seconds, so a silent server holds the task for
     * about twenty seconds at most.
     */
    static final int TIMEOUT_MILLIS = 10000;

    private MetadataListener2 listener;

    public ItemLoadTask(MetadataListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected final StreamMetadata doInBackground(String... uris) {
        // A null or empty URI skips the network and yields the empty result.
        if (uris[0] != null && uris[0].length() > 0) {
            HttpURLConnection connection = null;
            try {
                URL stream = new URL(uris[0]);
                connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // SHOUTcast servers answer /7.html only to a browser's user agent.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200, or a body that parse rejects, falls through to the
                // empty result.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StreamMetadata metadata = parse(read(connection.getInputStream()));
                    if (metadata != null) {
                        return metadata;
                    }
                }
            }
            catch (IOException | RuntimeException ex) {
                ex.printStackTrace();
            }
            finally {
                // Runs after success as well, so every opened connection is released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // A failed lookup falls through here, so the listener still gets the empty result.
        return StreamMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The whole body is buffered and then decoded as UTF-8 in one step.
            return out.toString("UTF-8");
        }
        finally {
            // Closed even when reading fails partway.
            in.close();
        }
    }

    /**
     * Parses "<html><body>3,1,5,32,2,128,Song, with comma</body></html>"; the song title is the rest
     * of the line, commas included. Returns null when the line has fewer than seven values.
     */
    static StreamMetadata parse(String page) {
        // Tags are stripped first, then the limit of 7 keeps any later commas inside the title,
        // which is not trimmed.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        try {
            return new StreamMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch (NumberFormatException ex) {
            return null;
        }
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener means a cancelled task never calls back into it.
        listener = null;
    }

    @Override
    protected final void onPostExecute(StreamMetadata metadata) {
        // Both checks keep a cancelled task, or one whose listener was dropped, from calling back.
        if (!isCancelled() && listener != null) {
            listener.onMetadata(metadata);
        }
    }
}

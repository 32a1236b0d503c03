/*
 * Reads the tags of one packaged asset in the background. doInBackground opens a
 * MediaMetadataRetriever on the descriptor's byte range and builds a TrackInfo from title, artist,
 * album, year, duration and genre. It releases the retriever and closes the descriptor in every
 * outcome. onPostExecute passes the result to the listener unless the task was cancelled or its
 * listener cleared.
 */
package com.mivorio.dev283381.app336264;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads tags from the asset given as the first argument (assets are read through a file
 * descriptor, closed when read) and reports them to the listener on the UI thread.
 */
public final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask {
    private MetadataListener listener;

    public AssetLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; a null one skips straight to the empty result.
        AssetFileDescriptor fd = descriptors[0];
        if (fd != null) {
            MediaMetadataRetriever r = new MediaMetadataRetriever();
            try {
                // Offset and length are needed because an asset descriptor points into the app
                // package file rather than at a file of its own.
                r.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // When the artist tag is missing, the album artist is used.
                return new MediaInfoBuilder()
                .setTitle(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            finally {
                try {
                    // Runs after the return value is built and also after a caught failure, so the
                    // descriptor is closed in every case. An error while closing is only logged
                    // and does not change the result.
                    r.release();
                    fd.close();
                }
                catch (IOException | RuntimeException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Errors are logged and fall through here, so the listener still gets an empty result.
        return TrackInfo.empty();
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener means a cancelled task can never report, and the task no longer
        // holds a reference to it.
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo info) {
        // Both checks are needed: the cancelled flag covers a cancel that comes after
        // doInBackground, and the null check covers the cleared listener.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(info);
        }
    }
}

/*
 * Reads a media file's tags on a background thread with MediaMetadataRetriever and passes the
 * resulting TrackInfo to a listener on the AsyncTask result callback. Only the first argument is
 * used as the source path. A null or empty path, or an exception while reading, yields
 * TrackInfo.empty() instead. After cancellation the listener is dropped, so no result is
 * delivered.
 */
package com.mivorio.dev283381.app336264;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private MetadataListener listener;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final TrackInfo doInBackground(String... strings) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        
        // Only strings[0] is read; a null or empty path skips the retriever and falls through to
        // the empty result.
        if (strings[0] != null && strings[0].length() > 0) {
            try {
                r.setDataSource(strings[0]);
                // Artist falls back to the album-artist tag when the artist tag is null; any other
                // missing tag becomes "" through the builder.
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
            catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            finally {
                // release the media retriever
                try { r.release(); } catch (java.io.IOException ex) { ex.printStackTrace(); }
            }
        }
        return TrackInfo.empty();
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener makes sure that a cancelled task never calls back.
        listener = null;
    }
    
    @Override
    protected final void onPostExecute(TrackInfo info) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(info);
        }
    }
}

/*
 * Receives stream metadata for one AudioItem, fills the Radio56223 track-info fields and opens
 * dialog 2 after removing dialog 3 and the refresh progress. With metadata, the song title is
 * added under the item title and a multi-line status block is built. Without metadata, only the
 * item's title and description are shown.
 */
package com.mivorio.dev283381.app336264;

final class AltMetadataListener implements MetadataListener2 {
    final Radio56223 radio;
    final AudioItem item;

    AltMetadataListener(Radio56223 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // The comparison with StreamMetadata.empty() is by reference, so that shared instance is
        // handled like null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station A" and song title "Song B" give "Station A", a blank
            // line, then "Song B". An empty song title leaves just "Station A".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // A stream status of 0 reads as offline and any other value as online. Listeners,
            // peak, max and bitrate then follow, each on its own line from a formatted string
            // resource.
            radio.trackInfoShoutcast = (new StringBuilder()).append(metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)).append(newline).append(radio.getString(R.string.metadata_current_listeners, new Object[]{
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())
            })).append(newline).append(radio.getString(R.string.metadata_peak_listeners, new Object[]{
                Integer.valueOf(metadata.getPeakListeners())
            })).append(newline).append(radio.getString(R.string.metadata_max_listeners, new Object[]{
                Integer.valueOf(metadata.getMaxListeners())
            })).append(newline).append(radio.getString(R.string.metadata_bitrate, new Object[]{
                Integer.valueOf(metadata.getBitrate())
            })).toString();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Stream metadata supplies no artist, album or year, so these are cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        // The list position is saved and showingTrackInfo set before the lookup is finished and
        // the dialog is shown.
        radio.saveListPosition();
        radio.showingTrackInfo = true;
        radio.finishTrackInfoLookup();
        radio.showDialog(2);
    }
}

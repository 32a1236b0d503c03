/*
 * Receives stream metadata for one AudioItem, fills the Radio56221 track-info fields and opens
 * dialog 2 after removing dialog 3 and the refresh progress. With metadata, the song title goes
 * under the item title and a status block is built. Without it, only the item's title and
 * description remain.
 */
package com.mivorio.dev283381.app336264;

final class RadioMetadataListener2 implements MetadataListener2 {
    final Radio56221 radio;
    final AudioItem item;

    RadioMetadataListener2(Radio56221 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        // StreamMetadata.empty() is compared by reference, so that shared instance is treated like
        // null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Station A" and song "Song B" give "Station A", a blank line,
            // then "Song B". An empty song title keeps just "Station A".
            if (metadata.getSongTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // A stream status of 0 reads as offline and any other value as online. Current and
            // unique listeners, peak, max and bitrate follow on separate lines from formatted
            // string resources.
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
        // Stream metadata has no artist, album or year, so these are cleared.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position is saved and showingTrackInfo set before the lookup ends and the
        // dialog opens.
        radio.saveScrollPosition();
        radio.showingTrackInfo = true;
        radio.finishTrackInfoLookup();
        radio.showDialog(2);
    }
}

/*
 * Fills Radio56204's track-info fields from stream metadata for one item. It then redraws the
 * views, resets the scroll and shows dialog 2, after dialog 3 is removed. When the metadata is
 * null or the empty instance, only the item's title and description are shown and the status text
 * is empty.
 */
package com.mivorio.dev283381.app336264;

// Shows the stream status details fetched from the stream's metadata
final class AltStreamInfoListener implements MetadataListener2 {
   final Radio56204 radio;
   final AudioItem item;
   
   AltStreamInfoListener(Radio56204 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public void onMetadata(StreamMetadata metadata) {
      radio.removeDialog(3);
      radio.clearTrackInfoLoading();
      
      // This is a reference comparison with StreamMetadata.empty(), so only that shared instance
      // counts as empty.
      if (metadata != null && metadata != StreamMetadata.empty()) {
         final String newline = System.getProperty("line.separator");
         
         // With a song title, the text is the item title, a blank line, then the song; e.g.
         // "Station" and "Song" give "Station", newline, newline, "Song".
         if (metadata.getSongTitle().length() > 0) {
            radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
         } else {
            radio.trackInfoTitle = item.getTitle();
         }
         
         // Builds five lines from formatted string resources: online or offline (any nonzero
         // getStreamStatus counts as online), then current and unique listeners, peak, max and
         // bitrate.
         radio.trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + 
                  newline + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + 
                  newline + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + 
                  newline + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + 
                  newline + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
      } else {
         radio.trackInfoTitle = item.getTitle();
         radio.trackInfoShoutcast = "";
      }
      
      // Stream metadata supplies no artist, album or year here, so these fields are blanked on
      // both branches.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoDescription = item.getDescription();
      
      radio.updateTrackInfoViews();
      // showingTrackInfo is set before the dialog is shown.
      radio.showingTrackInfo = true;
      radio.resetTrackInfoScroll();
      radio.showDialog(2);
   }
}

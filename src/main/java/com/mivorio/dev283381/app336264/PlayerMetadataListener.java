/*
 * Turns stream metadata for one item into Radio56219's track-info strings and then shows dialog 2.
 * It first removes dialog 3 and the refresh indicator. It builds the title and status text from
 * the metadata, or uses just the item title when there is none, and blanks artist, album and year.
 * It updates the views and sets showingTrackInfo before updatePlaybackUi runs.
 */
package com.mivorio.dev283381.app336264;

final class PlayerMetadataListener implements MetadataListener2 {
   final Radio56219 radio;
   final AudioItem item;

   PlayerMetadataListener(Radio56219 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadata(StreamMetadata metadata) {

      // Dismiss progress dialog
      radio.removeDialog(3);

      // Hide refresh in progress
      radio.hideRefreshProgress();

      // Update song info strings
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String newLine = System.getProperty("line.separator");
         // A non-empty song title goes after a blank line, for example item title, newline,
         // newline, song title.
         if (metadata.getSongTitle().length() > 0) {
            radio.trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
         } else {
            radio.trackInfoTitle = item.getTitle();
         }
         // Any non-zero stream status reads as online; listener counts, peak, max and bitrate
         // follow, one per line.
         radio.trackInfoShoutcast = (metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + newLine + radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newLine + radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newLine + radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newLine + radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
      } else {
         radio.trackInfoTitle = item.getTitle();
         radio.trackInfoShoutcast = "";
      }
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoDescription = item.getDescription();

      // Update views
      radio.updateTrackInfoViews();

      // Display track info dialog
      radio.showingTrackInfo = true;
      radio.updatePlaybackUi();
      radio.showDialog(2);

   }

}

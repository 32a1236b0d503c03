/*
 * Handles loaded tag data for one item. It removes dialog 3 and the refresh indicator, takes title
 * and description from the item and artist, album and year from trackInfo, then updates the views
 * and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class RadioMetadataListener implements MetadataListener {
   final Radio56217 radio;
   final AudioItem item;

   RadioMetadataListener(Radio56217 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackInfo trackInfo) {

      // Dismiss progress dialog
      radio.removeDialog(3);

      // Hide refresh in progress
      radio.hideRefreshProgress();

      // Update song info strings
      radio.trackInfoTitle = item.getTitle();
      // A null trackInfo leaves artist, album and year as empty strings rather than null.
      if (trackInfo != null) {
         radio.trackInfoArtist = trackInfo.getArtist();
         radio.trackInfoAlbum = trackInfo.getAlbum();
         radio.trackInfoYear = trackInfo.getYear();
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();

      // Update views
      radio.updateTrackInfoViews();

      // Display track info dialog
      radio.showingTrackInfo = true;
      radio.updateNowPlaying();
      radio.showDialog(2);

   }

}

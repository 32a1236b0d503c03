/*
 * Fills Radio56201's track-info fields for one item once track metadata arrives. Artist, album and
 * year come from the result, or are blank when it is null. It then refreshes the views and shows
 * dialog 2, after dialog 3 is removed.
 */
package com.mivorio.dev283381.app336264;

final class TrackInfoListener implements MetadataListener {
   final Radio56201 radio;
   final AudioItem item;
   
   TrackInfoListener(Radio56201 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public void onMetadataLoaded(TrackInfo info) {
      radio.removeDialog(3);
      radio.clearDialogState();
      radio.trackInfoTitle = item.getTitle();

      if (info != null) {
         radio.trackInfoArtist = info.getArtist();
         radio.trackInfoAlbum = info.getAlbum();
         radio.trackInfoYear = info.getYear();
      } else {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }

      // Only the stream listeners fill the status text, so it is cleared here to drop any earlier
      // value.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      
      radio.refreshTrackInfoViews();
      
      // showingTrackInfo is set before the dialog opens; CancelFlagListener and ClickFlagListener
      // clear it again.
      radio.showingTrackInfo = true;
      radio.prepareTrackInfo();
      radio.showDialog(2);
   }
}

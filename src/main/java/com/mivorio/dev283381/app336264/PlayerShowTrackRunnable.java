package com.mivorio.dev283381.app336264;

/**
 * Opens the track info dialog with only the item's own title and description.
 */
final class PlayerShowTrackRunnable implements Runnable {
   final Radio56219 radio;
   final AudioItem item;

   PlayerShowTrackRunnable(Radio56219 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {

      // Dismiss progress dialog
      radio.removeDialog(3);

      // Hide refresh in progress
      radio.hideRefreshProgress();

      // Update now playing
      radio.updatePlaybackUi();

      // Update song info strings
      radio.trackInfoTitle = item.getTitle();
      // Clears every metadata field so no earlier values stay visible.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      
      // Update views
      radio.updateTrackInfoViews();

      // Display track info dialog
      radio.showingTrackInfo = true;
      radio.showDialog(2);
      
   }

}

package com.mivorio.dev283381.app336264;

/**
 * Opens the track info dialog with only the item's own title and description, with no metadata
 * lookup.
 */
final class RadioShowTrackRunnable implements Runnable {
   final Radio56217 radio;
   final AudioItem item;

   RadioShowTrackRunnable(Radio56217 radio, AudioItem item) {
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
      radio.updateNowPlaying();

      // Update song info strings
      radio.trackInfoTitle = item.getTitle();
      // Clears every metadata field so nothing from an earlier track stays on screen.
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

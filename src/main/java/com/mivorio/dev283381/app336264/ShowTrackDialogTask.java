/*
 * Removes dialog 3 and resets the dialog state and track info. It then fills Radio56201's
 * track-info fields from the item alone, leaving artist, album, year and stream status empty.
 * Finally it refreshes the views and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

// Shows the track info dialog with only the item's own title and description
final class ShowTrackDialogTask implements Runnable {
   final Radio56201 radio;
   final AudioItem item;
   
   ShowTrackDialogTask(Radio56201 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public void run() {
      radio.removeDialog(3);
      radio.clearDialogState();
      radio.prepareTrackInfo();
      
      radio.trackInfoTitle = item.getTitle();
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.getDescription();
      radio.refreshTrackInfoViews();
      
      // showingTrackInfo is set before the dialog opens; CancelFlagListener and ClickFlagListener
      // clear it again.
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}

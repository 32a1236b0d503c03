/*
 * Opens the Radio56221 track-info dialog for one item with only its title and description. Artist,
 * album, year and stream status are cleared. Dialog 3 and the progress are closed and the lookup
 * is ended before any field is set.
 */
package com.mivorio.dev283381.app336264;

final class ResetTrackRunnable implements Runnable {
    final Radio56221 radio;
    final AudioItem item;

    ResetTrackRunnable(Radio56221 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.finishTrackInfoLookup();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        // The scroll position is saved before showingTrackInfo is set and dialog 2 is shown.
        radio.saveScrollPosition();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

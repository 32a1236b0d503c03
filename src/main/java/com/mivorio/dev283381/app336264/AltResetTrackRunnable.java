/*
 * Opens the Radio56223 track-info dialog for one item with only its title and description. Artist,
 * album, year and stream status are cleared. Unlike the listeners, it closes dialog 3, hides the
 * progress and ends the lookup before filling any field.
 */
package com.mivorio.dev283381.app336264;

final class AltResetTrackRunnable implements Runnable {
    final Radio56223 radio;
    final AudioItem item;

    AltResetTrackRunnable(Radio56223 radio, AudioItem item) {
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
        // The list position is saved before showingTrackInfo is set and dialog 2 is opened.
        radio.saveListPosition();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

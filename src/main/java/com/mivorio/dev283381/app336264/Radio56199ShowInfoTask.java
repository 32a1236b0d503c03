/*
 * Shows dialog 2 for an item without extra metadata. Title and description come from the item,
 * while artist, album, year and stream details are blanked, and the position is saved before the
 * fields change.
 */
package com.mivorio.dev283381.app336264;

final class Radio56199ShowInfoTask implements Runnable {
    final Radio56199 radio;
    final AudioItem item;

    Radio56199ShowInfoTask(Radio56199 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.savePosition();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";

        radio.trackInfoDescription = item.getDescription();

        radio.updateNowPlaying();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}

/*
 * Runs on Radio56197 when an asset can't be opened for a lookup. It closes dialog 3 and the
 * refresh indicator, resets track-info state, sets title and description from the item, updates
 * the now-playing views and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Opens the track-info dialog with only the item's own title and description, for an asset that
 * could not be opened.
 */
final class TrackInfoErrorRunnableOne
        implements Runnable {

    TrackInfoErrorRunnableOne(Radio56197 radio, AudioItem audiotrack) {
        this.radio = radio;
        audioTrack = audiotrack;
    }

    public final void run() {
        // Closes the loading dialog first.
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        radio.hideRefreshProgress();
        // This is called before the fields are assigned, so the values set below are the ones left
        // in place.
        radio.resetTrackInfo();
        radio.trackInfoTitle = audioTrack.getTitle();
        // Clears fields left from an earlier item so they don't show here.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioTrack.getDescription();
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.showDialog(2/*INFO_DIALOG*/);
    }

    final Radio56197 radio;
    final AudioItem audioTrack;
}

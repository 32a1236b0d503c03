/*
 * Shows the info dialog for a track from its title and description alone. It drops the progress
 * dialog first and blanks artist, album, year and stream status so an earlier track's values don't
 * carry over. It sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev283381.app336264;

final class ShowTrackInfoRunnable
        implements Runnable {

    ShowTrackInfoRunnable(Radio56198 radio, AudioItem audiotrack) {
        this.radio = radio;
        audioTrack = audiotrack;
    }

    public final void run() {
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        radio.hideProgress();
        radio.savePosition();
        radio.trackInfoTitle = audioTrack.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioTrack.getDescription();
        radio.refreshPlaybackUi();
        radio.showingTrackInfo = true;
        radio.showDialog(2/*INFO_DIALOG*/);
    }

    final Radio56198 radio;
    final AudioItem audioTrack;
}

/*
 * Receives loaded track metadata for Radio56198 and shows the info dialog. The dialog carries the
 * item's title and description plus artist, album and year from the metadata.
 */
package com.mivorio.dev283381.app336264;

final class TrackInfoCallback
        implements com.mivorio.dev283381.app336264.MetadataListener {

    TrackInfoCallback(Radio56198 radio, AudioItem audiotrack) {
        this.radio = radio;
        audioTrack = audiotrack;
    }

    public final void onMetadataLoaded(TrackInfo trackinfo) {
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        radio.hideProgress();
        radio.trackInfoTitle = audioTrack.getTitle();
        // A null result blanks artist, album and year instead of failing, and stream status is
        // blanked in every case. The dialog still opens with title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioTrack.getDescription();
        radio.refreshPlaybackUi();
        radio.showingTrackInfo = true;
        radio.savePosition();
        radio.showDialog(2/*INFO_DIALOG*/);
    }

    final Radio56198 radio;
    final AudioItem audioTrack;
}

/*
 * Completes a tag lookup for Radio56197. It closes the loading dialog and refresh indicator,
 * copies title and description from the item and tags from the result, refreshes the now-playing
 * views, marks the dialog as showing and opens dialog 2.
 */
package com.mivorio.dev283381.app336264;

/**
 * Fills the track-info dialog from the tags read for a file or asset item.
 */
final class TrackInfoLoadCallback
        implements com.mivorio.dev283381.app336264.MetadataListener {

    TrackInfoLoadCallback(Radio56197 radio, AudioItem audiotrack) {
        this.radio = radio;
        audioTrack = audiotrack;
    }

    public final void onMetadataLoaded(TrackInfo trackinfo) {
        // Closes the loading dialog before the info dialog opens.
        radio.removeDialog(3/*PROGRESS_DIALOG*/);
        radio.hideRefreshProgress();
        // Title and description always come from the item, never from the tags.
        radio.trackInfoTitle = audioTrack.getTitle();
        // A null result still opens the dialog, with the tag fields cleared.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.getArtist();
            radio.trackInfoAlbum = trackinfo.getAlbum();
            radio.trackInfoYear = trackinfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never shows stream details.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioTrack.getDescription();
        // The views are refreshed only after all six fields are assigned, so they show this item's
        // values.
        radio.updateNowPlaying();
        radio.showingTrackInfo = true;
        radio.resetTrackInfo();
        radio.showDialog(2/*INFO_DIALOG*/);
    }

    final Radio56197 radio;
    final AudioItem audioTrack;
}

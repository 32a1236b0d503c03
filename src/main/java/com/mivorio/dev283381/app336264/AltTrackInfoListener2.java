/*
 * Receives looked-up track info for one AudioItem and shows it in the Radio56223 track-info
 * dialog. Title and description come from the item, artist, album and year come from the
 * TrackInfo, and the stream status is cleared.
 */
package com.mivorio.dev283381.app336264;

final class AltTrackInfoListener2 implements MetadataListener {
    final Radio56223 radio;
    final AudioItem item;

    AltTrackInfoListener2(Radio56223 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty, so the dialog still opens with the
        // item's title.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.getArtist();
            radio.trackInfoAlbum = trackInfo.getAlbum();
            radio.trackInfoYear = trackInfo.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.saveListPosition();
        radio.showingTrackInfo = true;
        // The lookup is finished only after every field is set and just before dialog 2 opens.
        radio.finishTrackInfoLookup();
        radio.showDialog(2);
    }
}

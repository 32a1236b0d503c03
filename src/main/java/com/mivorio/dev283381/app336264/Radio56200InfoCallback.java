/*
 * Handles loaded metadata for one item: removes dialog 3, hides the refresh indicator, sets the
 * track-info fields and shows dialog 2, saving playback state just before.
 */
package com.mivorio.dev283381.app336264;

final class Radio56200InfoCallback implements MetadataListener {
	final Radio56200 radio;
	final AudioItem item;
	Radio56200InfoCallback(Radio56200 r, AudioItem i) {
    	radio = r;
    	item = i;
    }
    
    @Override
    public void onMetadataLoaded(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.getTitle();
		
		// Null metadata yields empty artist, album and year; stream details are always cleared
		// here.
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
		radio.updateNowPlaying();
		radio.showingTrackInfo = true;
		radio.savePlaybackState();
		radio.showDialog(2);
    }
}

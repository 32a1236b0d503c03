/*
 * Fills Radio56204's track-info fields for one item once track metadata arrives. Artist, album and
 * year come from the result, or are blank when it is null. It then redraws the views, resets the
 * scroll and shows dialog 2, after dialog 3 is removed.
 */
package com.mivorio.dev283381.app336264;

final class AltTrackInfoListener implements MetadataListener {
	final Radio56204 radio;
	final AudioItem item;

	AltTrackInfoListener(Radio56204 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfoLoading();
		radio.trackInfoTitle = item.getTitle();

		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Only the stream listeners fill the status text, so it is cleared here to drop any
		// earlier value.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.resetTrackInfoScroll();
		radio.showDialog(2);
	}
}

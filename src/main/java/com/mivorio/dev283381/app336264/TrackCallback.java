/*
 * Completes a tag lookup for Radio56215. It closes the progress dialog, fills the track-info
 * fields from the item and the result, refreshes the views and playback UI, and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class TrackCallback implements MetadataListener {
	final Radio56215 radio;
	final AudioItem item;

	TrackCallback(Radio56215 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year empty instead of keeping an earlier item's
		// values.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Tag metadata has no stream details, so that text is always cleared here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshPlaybackUi();
		radio.showDialog(2);
	}
}

/*
 * Fills the track-info dialog from loaded tag data and then shows dialog 2. The title and
 * description come from the item. Artist, album and year come from info, or are empty strings when
 * info is null. The Shoutcast text is always cleared.
 */
package com.mivorio.dev283381.app336264;

final class Radio56216TrackInfoCallback implements MetadataListener {
	final Radio56216 radio;
	final AudioItem item;

	Radio56216TrackInfoCallback(Radio56216 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackInfo info) {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.updateNowPlaying();
		radio.showDialog(2);
	}
}

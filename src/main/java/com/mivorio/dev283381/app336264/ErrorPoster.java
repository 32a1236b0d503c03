/*
 * Runnable that clears Radio56215's progress dialog 3 and spinner, then resets every track-info
 * field to the item's values or to empty. This ensures no earlier track's artist, album, year or
 * stream details survive. It then updates the views and opens dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class ErrorPoster implements Runnable {
	final Radio56215 radio;
	final AudioItem item;

	ErrorPoster(Radio56215 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The asset could not be opened: the dialog shows the item's own title and description.
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.refreshPlaybackUi();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

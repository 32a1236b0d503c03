/*
 * Shows the track-info dialog without metadata. It closes dialog 3, hides the progress and updates
 * now playing. It then takes the title and description from the item, empties the other fields,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class Radio56216PlayRunnable implements Runnable {
	final Radio56216 radio;
	final AudioItem item;

	Radio56216PlayRunnable(Radio56216 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.updateNowPlaying();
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

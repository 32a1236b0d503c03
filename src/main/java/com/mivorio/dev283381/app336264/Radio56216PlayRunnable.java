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
		Radio56216.hideRefreshProgress(radio);
		Radio56216.updateNowPlaying(radio);
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		Radio56216.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

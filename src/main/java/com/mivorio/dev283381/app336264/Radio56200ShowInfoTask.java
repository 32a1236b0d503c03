/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3, hiding the
 * refresh indicator and saving playback state; the other info fields are emptied.
 */
package com.mivorio.dev283381.app336264;

final class Radio56200ShowInfoTask implements Runnable {
	final Radio56200 radio;
	final AudioItem item;
	Radio56200ShowInfoTask(Radio56200 r, AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public void run() {
	    radio.removeDialog(3);
		radio.hideRefreshProgress();
		radio.savePlaybackState();
		
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		
		radio.trackInfoDescription = item.getDescription();

		radio.updateNowPlaying();
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}

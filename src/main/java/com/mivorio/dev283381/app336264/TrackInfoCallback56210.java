/*
 * Fills the track info fields from loaded tag data for the item and shows dialog 2, after closing
 * dialog 3, dropping the task and stopping the time toggler.
 */
package com.mivorio.dev283381.app336264;

final class TrackInfoCallback56210 implements MetadataListener
{
	TrackInfoCallback56210(Radio56210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();

		radio.trackInfoTitle = item.getTitle();
		// Null info leaves artist, album and year blank; the stream text is cleared in either
		// case.
		if (info != null)
		{
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();

		radio.prepareTrackInfoDialog();

		radio.showingTrackInfo = true;
		radio.stopTimeToggler();
		radio.showDialog(2);
	}

	final Radio56210 radio;
	final AudioItem item;
}

/*
 * Shows track info for an item without loaded metadata. It removes dialog 3, drops the info task
 * and stops the time toggler. It fills only the title and description, blanks the other fields,
 * then shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class ShowTrackRunnable56210 implements Runnable
{
	ShowTrackRunnable56210(Radio56210 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();

		radio.stopTimeToggler();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio56210 radio;
	final AudioItem item;
}

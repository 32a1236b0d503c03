/*
 * Handles loaded stream metadata. It closes dialog 3, drops the info task and fills the track info
 * fields from the item and the metadata. It then prepares the dialog, stops the time toggler and
 * shows dialog 2.
 */
package com.mivorio.dev283381.app336264;

final class StreamMetadataCallback56214 implements MetadataListener2
{
	StreamMetadataCallback56214(Radio56214 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoTask();
		// The empty metadata is matched by identity and treated like null, leaving only the item
		// title and blank stream text.
		if(metadata != null && metadata != StreamMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			// When a song title exists, it is appended below the item title after two line
			// separators.
			if(metadata.getSongTitle().length() > 0)
				radio.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
			else
				radio.trackInfoTitle = item.getTitle();
			// Builds five lines: online or offline (online for any non-zero status), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			radio.trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online)
					: radio.getString(R.string.metadata_status_offline)).append(separator)
				.append(radio.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()),
					Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()))).append(separator)
				.append(radio.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()))).toString();
		} else
		{
			radio.trackInfoTitle = item.getTitle();
			radio.trackInfoShoutcast = "";
		}
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = item.getDescription();
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.stopTimeToggler();
		radio.showDialog(2);
	}

	final Radio56214 radio;
	final AudioItem item;
}

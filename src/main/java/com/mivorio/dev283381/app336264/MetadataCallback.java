package com.mivorio.dev283381.app336264;

/**
 * Fills the form from stream metadata, with title and description taken from the AudioItem, then
 * shows the form.
 */
final class MetadataCallback implements MetadataListener2 
{
	final Radio56206 radio;
	final AudioItem item;
	
	MetadataCallback(Radio56206 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Comparing by reference, an instance returned by StreamMetadata.empty() is treated like null
	 * and gets only the plain title.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) 
	{
		// Remove the track info loading dialog
		radio.removeDialog(3);

		// Clear the track info loading state
		radio.clearTrackInfoLoading();

		// If we got stream metadata
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			// Create a string for performing newlines
			String newline = System.getProperty("line.separator");
			
			// If we got any song title info back
			if (metadata.getSongTitle().length() > 0) 
			{
				// Copy the title from the AudioItem, add 2 newlines and the song title info
				radio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			}
			else
			{
				// Copy the title from the AudioItem
				radio.trackInfoTitle = item.getTitle();
			}

			// Set the shoutcast status info
			radio.trackInfoShoutcast = 
				(metadata.getStreamStatus() != 0 ? radio.getString(R.string.metadata_status_online) : radio.getString(R.string.metadata_status_offline)) + newline + 	
				radio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline + 
				radio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
				radio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline + 
				radio.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		else
		{
			// Copy the title from the AudioItem
			radio.trackInfoTitle = item.getTitle();

			// Clear the shoutcast metadata
			radio.trackInfoShoutcast = "";
		}
		
		
		// Clear any existing track info members
		radio.trackInfoArtist = "";
		// Stream metadata has no artist, album or year, so they are blanked to hide values from an
		// earlier track.
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		
		// Copy the description from the AudioItem
		radio.trackInfoDescription = item.getDescription();
		
		// Have the class members update the view controls
		radio.updateTrackInfoViews();

		// Set the flag indicating we're showing the track info
		radio.showingTrackInfo = true;
		
		// Reset any existing track info scroll view so it scrolls back to top
		radio.resetTrackInfoScroll();			

		// Launch the track info form
		radio.showDialog(2);
	}
}

package com.mivorio.dev283381.app336264;

/**
 * Fills artist, album and year from TrackInfo; title and description still come from the
 * AudioItem.
 */
final class TrackInfoCallback2 implements MetadataListener
{
	final Radio56206 radio;
	final AudioItem item;
	
	TrackInfoCallback2(Radio56206 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo metadata) 
	{
		// Remove the track info loading dialog
		radio.removeDialog(3);

		// Clear the track info loading state
		radio.clearTrackInfoLoading();
		
		// Copy the title from the AudioItem
		radio.trackInfoTitle = item.getTitle();
		
		// If we got track info back
		if (metadata != null)
		{
			// Copy the info into class members 
			radio.trackInfoArtist = metadata.getArtist();
			radio.trackInfoAlbum = metadata.getAlbum();
			radio.trackInfoYear = metadata.getYear();
		}
		else
		{
			// Clear the track members
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Clear the shoutcast metadata
		radio.trackInfoShoutcast = "";
		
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

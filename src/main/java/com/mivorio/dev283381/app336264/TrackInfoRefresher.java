package com.mivorio.dev283381.app336264;

/**
 * Shows the track info dialog for an item using only the
 * title and description of the AudioItem.
 */
final class TrackInfoRefresher implements Runnable
{
	/**
	 * Shows the form from item fields only, with all metadata fields blanked so nothing from an
	 * earlier track remains.
	 */
	final AudioItem item;
	final Radio56206 radio;
	
	/**
	 * Constructor
	 * @param radio Reference to the radio activity
	 * @param item Reference to the AudioItem for the track
	 */
	TrackInfoRefresher(Radio56206 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * The scroll is reset before the fields are filled, whereas the metadata callbacks reset it
	 * after the views update.
	 */
	@Override
	public final void run()
	{
		// Remove the track info loading dialog
		radio.removeDialog(3);
		
		// Clear the track info loading state
		radio.clearTrackInfoLoading();
		
		// Reset any existing track info scroll view so it scrolls back to top
		radio.resetTrackInfoScroll();
		
		// Copy the title from the AudioItem
		radio.trackInfoTitle = item.getTitle();
		
		// Clear any existing track info members
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";

		// Copy the description from the AudioItem
		radio.trackInfoDescription = item.getDescription();

		// Have the class members update the view controls
		radio.updateTrackInfoViews();

		// Set the flag indicating we're showing the track info
		radio.showingTrackInfo = true;
	
		// Launch the track info form
		radio.showDialog(2);
	}
}

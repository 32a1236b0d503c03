package com.mivorio.dev283381.app336264;

/**
 * Shows the track info dialog for an item using only the
 * title and description of the AudioItem.
 */
final class TrackInfoUpdater implements Runnable
{
	/**
	 * Only the title and description of this item reach the form; artist, album, year and
	 * shoutcast fields are blanked in run, so values from an earlier track never carry over.
	 */
	final AudioItem item;
	final Radio56204 radio;
	
	/**
	 * Constructor
	 * @param radio Reference to the radio activity
	 * @param item Reference to the AudioItem for the track
	 */
	TrackInfoUpdater(Radio56204 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Clears the loading dialog and state first, then fills the fields, then refreshes the views
	 * before the form dialog is opened.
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

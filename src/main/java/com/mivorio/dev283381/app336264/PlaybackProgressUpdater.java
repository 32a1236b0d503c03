package com.mivorio.dev283381.app336264;

/**
 * Task that periodically updates the seek bar and time text box on the
 * screen, so they show the playback progress. Repeats the task every
 * second while audio is playing.
 *  
 */
final class PlaybackProgressUpdater implements Runnable	
{
	final Radio56206 activity;
	
	PlaybackProgressUpdater(Radio56206 activity)
	{
		this.activity = activity;
	}

    @Override
    public final void run() 
    {
    	// With no service bound nothing is updated and no next run is posted, so the loop stops.
    	if (activity.audioService != null)
    	{
    		// If there's a seek bar in the UI
    		if (activity.seekBar != null)
    		{
    			// Get the current position
    			int position = activity.audioService.getPosition();

    			// If the position isn't -1, meaning there's valid playback position info
    			if (position != -1)
    			{
    				// Update the seek bar and time text boxes
    				activity.seekBar.setProgress(position);
    				activity.setTimeText(DurationFormat.formatMillis(position));
    			}
    			else
    			{
    				// Reset the seek bar and time text boxes
    				activity.seekBar.setProgress(position);
    				activity.setTimeText("0:00");
    			}

    			// If the player is playing
    			if (activity.audioService.isPlaying())
    			{
    				// Post another run
    				activity.seekBar.postDelayed(activity.timeUpdateRunnable, 1000);
    			}
    		}
    		// else there's no seek bar
    		else
    		{

    			// Get the current position
    			int position = activity.audioService.getPosition();

    			// If the position isn't -1, meaning there's valid playback position info
    			if (position != -1)
    			{
    				// Update the time text box
    				activity.setTimeText(DurationFormat.formatMillis(position));

    			}
    			else
    			{
    				// Reset the time text box
    				activity.setTimeText("0:00");
    			}

    			// If the player is playing
    			if (activity.audioService.isPlaying())
    			{
    				// Post another run
    				activity.currentTimeView.postDelayed(activity.timeUpdateRunnable, 1000);
    			}
    		}
    	}
    }
}

package com.mivorio.dev283381.app336264;

import android.view.View;

/**
 * Task that toggles the visibility of the current time view
 * to make it blink.
 * 
 */
final class BlinkIndicator implements Runnable
{
	/**
	 * cacheEnabled is used as the blink phase and is flipped on each run.
	 */
	final Radio56206 activity;
	
	BlinkIndicator(Radio56206 activity) 
	{
		this.activity = activity;
	}
	
    /**
     * Each run changes the view once; the blink comes from running the task again and again.
     */
    @Override
    public final void run() 
    {
    	// If the time view exists
    	if (activity.currentTimeView != null) 
    	{
    		// If the flag is set
    		if (activity.cacheEnabled) 
    		{
    			// Show the view
    			activity.currentTimeView.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			// Hide the view
    			activity.currentTimeView.setVisibility(View.INVISIBLE);
    		}

    		// Flip the state for the next blink loop
    		activity.cacheEnabled = !activity.cacheEnabled;
    	}
    }
}

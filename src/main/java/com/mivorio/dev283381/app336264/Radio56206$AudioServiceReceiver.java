/*
 * Updates the Radio56206 screen from audio service broadcasts. State changes switch the title, the
 * play/pause buttons, the time ticker and the seek bar. Position updates move the seek bar and the
 * time text, and title and error broadcasts set the track title. Every broadcast is ignored unless
 * the service is playing the screen's own playlist, and all UI work goes through the screen passed
 * in at construction.
 */
package com.mivorio.dev283381.app336264;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Broadcast receiver for audio service events
 */
public class Radio56206$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views and services are updated; it is set once at construction.
     */
    final Radio56206 activity;

    public Radio56206$AudioServiceReceiver(Radio56206 a) {
        activity = a;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // Which action was broadcast?
        String action = intent.getAction();
        
        // Ignore unless we're playing *this* playlist
        if (activity.isPlayingCurrentPlaylist()) {
            
	        // Did the service's audio status change?
	        if ("com.mivorio.dev283381.app336264.broadcast.STATE_CHANGED".equals(action)) 
	        {
	            // The state extra must be a PlaybackState name, because valueOf throws on null or
	            // on any other string.
	            String state = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.STATE");
	            intent.getIntExtra("com.mivorio.dev283381.app336264.extra.PLAYER_TYPE", 0);
	            
	            // Update title text
	            switch (PlaybackState.valueOf(state)) {
	            // A new source is starting: take the title from the service, show pause, resume
	            // the ticker, and put the seek bar and the time back to zero.
	            case Preparing:
	            	// New audio source commencing
	            	if (activity.audioService != null)
	            		activity.setTrackTitle(activity.audioService.getNowPlayingText());	// Sets statusText
	            	
	            	// Update button
	                activity.updatePlayPauseButtons(true);

	                // Start updating time positions
	                activity.startTimeUpdates();
	                if (activity.seekBar != null)
	                	activity.seekBar.setProgress(0);
	                activity.setTimeText("0:00");
	            	break;
	            	
	            // Stopped: zero the display and show play. The title is blanked unless it already
	            // shows the no_track text, so that placeholder is kept.
	            case Stopped:
	            	activity.resetTimeDisplay();
	                activity.updatePlayPauseButtons(false);
	
	                activity.startTimeUpdates();

	            	// Clear the title unless it already shows that there is no track
	            	if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
	                    activity.setTrackTitle("");
	            	break;
	            	
	            // Playing: refreshPlaybackUi reloads the title, time and buttons and schedules the
	            // next time update.
	            case Playing:
	            	// Update status
	            	activity.refreshPlaybackUi();
	
	            	// Update button
	                activity.updatePlayPauseButtons(true);
	
	                // Start updating time positions
	                activity.startTimeUpdates();
	            	break;
	            	
	            // Paused: the ticker switches to blinking instead of advancing.
	            case Paused:
	            	// Update button
	                activity.updatePlayPauseButtons(false);
	
	                // Stop updating time positions
	                activity.stopTimeUpdates();
	            	break;

	            // Other states change nothing here except the list redraw below.
	            default:
	            	break;
	            }
	            
	            // Refresh the list whenever the state changes
	            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
	            // The list redraws after every state change, whatever the state.
	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
	        	
	        } else if ("com.mivorio.dev283381.app336264.broadcast.POSITION_CHANGED".equals(action)) {

	            if (activity.seekBar != null) {
		            // Position is in milliseconds and defaults to 0 when the extra is absent. The
		            // seek bar moves only while it is still cached, but the time text is always
		            // set.
		            int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
		            activity.seekBar.setProgress(position);
		            activity.setTimeText(DurationFormat.formatMillis(position));
	            } else {
		            int position = intent.getIntExtra("com.mivorio.dev283381.app336264.extra.SEEK_POSITION", 0);
		            activity.setTimeText(DurationFormat.formatMillis(position));
	            }

	        } else if ("com.mivorio.dev283381.app336264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

	        	// Display the correct text
	        	String title = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.NOW_PLAYING_TEXT");
	        	// A missing or empty title shows the no_track text. A real title is blanked while
	        	// the service is stopped, unless no_track is already shown.
	        	if (title == null || title.length() == 0)
	            	title = activity.getString(R.string.no_track);
	            else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
	            	title = "";
        		activity.setTrackTitle(title);

	        } else if ("com.mivorio.dev283381.app336264.broadcast.TRACK_CHANGED".equals(action)) {
	        	// Nothing to do
	        } else if ("com.mivorio.dev283381.app336264.broadcast.ERROR".equals(action)) {

	            // A null error message leaves the current title in place.
	            String title = intent.getStringExtra("com.mivorio.dev283381.app336264.extra.ERROR_MESSAGE");
	        	if (title != null) {
	                activity.setTrackTitle(title);
	        	}
	        } 
        }
    }
}

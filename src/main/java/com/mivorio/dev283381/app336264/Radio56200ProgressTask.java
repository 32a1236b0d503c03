/*
 * Refreshes the playback position from the audio service into the seek bar and time text, and
 * reschedules itself through radio.progressUpdater every 1000 ms while the service is playing.
 * Without a seek bar it updates only the text and posts on the current-time view.
 */
package com.mivorio.dev283381.app336264;

final class Radio56200ProgressTask implements Runnable {
	final Radio56200 radio;
	Radio56200ProgressTask(Radio56200 r) {
		radio = r;
	}

    @Override
    public void run() {
    	if (radio.audioService != null) {
    		if (radio.seekBar != null) {
    			int position = radio.audioService.getPosition();
    			// A position of -1 shows 0:00 in the text, while the seek bar still receives -1.
    			if (position != -1) {
    				radio.seekBar.setProgress(position);
    				radio.setTimeText(DurationFormat.formatMillis(position));
    			} else {
    				radio.seekBar.setProgress(position);
    				radio.setTimeText("0:00");
    			}
    	        
    	        if (radio.audioService.isPlaying()) {
    	    		// Update again in a second
    	    		radio.seekBar.postDelayed(radio.progressUpdater, 1000);
    	        }
    		} else {
    			// Set the textbox
    	        int position = radio.audioService.getPosition();
    	        if (position != -1) {
    	        	radio.setTimeText(DurationFormat.formatMillis(position));
    	        } else {
    	        	radio.setTimeText("0:00");
    	        }
    	        
    	        if (radio.audioService.isPlaying()) {
    	    		// Update again in a second
    	        	radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
    	    	}
    		}
    	}
	}
}

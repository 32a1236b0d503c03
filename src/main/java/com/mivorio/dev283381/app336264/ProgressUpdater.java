/*
 * Refreshes Radio56201's playback position from the audio service. It updates the seek bar when
 * one exists and the current-time text in every case, and re-posts itself every 1000 ms while
 * playing. It returns at once with no service.
 */
package com.mivorio.dev283381.app336264;

final class ProgressUpdater implements Runnable {
   final Radio56201 radio;
   
   ProgressUpdater(Radio56201 radio) {
      this.radio = radio;
   }
   
   @Override
   public void run() {
      final AudioService as = radio.audioService;
      
      if (as == null) {
         return;
      }
      
      if (radio.seekBar != null) {
         final int pos = as.getPosition();
         
         // getPosition gives -1 when the position is unknown; ProgressBar clamps that -1 to its
         // minimum, and the text reads "0:00".
         if (pos != -1) {
            radio.seekBar.setProgress(pos);
            radio.setCurrentTime(DurationFormat.formatMillis(pos));
         } else {
            // Indicate that position is unknown.
            radio.seekBar.setProgress(pos);
            radio.setCurrentTime("0:00");
         }

         // The loop is re-posted only while playing, so it stops by itself once playback pauses or
         // ends and must be posted again to restart.
         if (as.isPlaying()) {
            radio.seekBar.postDelayed(radio.positionUpdater, 1000);
         }  
      } else {
         // Just update current time
         
         final int pos = as.getPosition();
         
         if (pos != -1) {
            radio.setCurrentTime(DurationFormat.formatMillis(pos));
         } else {
            radio.setCurrentTime("0:00");
         }

         // Without a seek bar, the next run is posted on currentTimeView instead.
         if (as.isPlaying()) {
            radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
         }
      }
   }
}

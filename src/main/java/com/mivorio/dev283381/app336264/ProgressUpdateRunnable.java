/*
 * Sets the seek bar and current-time label from the audio service position. It reposts
 * positionUpdater one second later while the service is playing, so updates stop once playback
 * stops, and nothing happens without a service.
 */
package com.mivorio.dev283381.app336264;

final class ProgressUpdateRunnable implements Runnable {
   final Radio56219 radio;

   ProgressUpdateRunnable(Radio56219 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      if (radio.audioService == null) {
         return;
      } else if (radio.seekBar != null) {
         int position = radio.audioService.getPosition();
         // A position of -1 is not formatted: the bar still receives -1 and the label shows 0:00.
         if (position != -1) {
            radio.seekBar.setProgress(position);
            radio.setCurrentTime(DurationFormat.formatMillis(position));
         } else {
            radio.seekBar.setProgress(position);
            radio.setCurrentTime("0:00");
         }
         if (radio.audioService.isPlaying()) {
            radio.seekBar.postDelayed(radio.positionUpdater, 1000);
         }
      } else {
         // Without a seek bar, only the time label is updated.
         int position = radio.audioService.getPosition();
         if (position != -1) {
            radio.setCurrentTime(DurationFormat.formatMillis(position));
         } else {
            radio.setCurrentTime("0:00");
         }
         if (radio.audioService.isPlaying()) {
            radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
         }
      }
   }

}

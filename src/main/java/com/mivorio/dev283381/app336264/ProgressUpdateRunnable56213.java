/*
 * Refreshes the playback time from the audio service. While playback continues, it posts the
 * radio's progressUpdater again one second later, so updates stop once playback stops. With a seek
 * bar, both the bar and the label are updated; otherwise only the label is.
 */
package com.mivorio.dev283381.app336264;

final class ProgressUpdateRunnable56213 implements Runnable
{
	ProgressUpdateRunnable56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if(radio.audioService != null)
			if(radio.seekBar != null)
			{
				int position = radio.audioService.getPosition();
				// A position of -1 is shown as 0:00 instead of being formatted.
				if(position != -1)
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText(DurationFormat.formatMillis(position));
				} else
				{
					radio.seekBar.setProgress(position);
					radio.setTimeText("0:00");
				}
				if(radio.audioService.isPlaying())
					radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
			} else
			{
				int position = radio.audioService.getPosition();
				if(position != -1)
					radio.setTimeText(DurationFormat.formatMillis(position));
				else
					radio.setTimeText("0:00");
				if(radio.audioService.isPlaying())
					radio.timeCurrent.postDelayed(radio.progressUpdater, 1000L);
			}
	}

	final Radio56213 radio;
}

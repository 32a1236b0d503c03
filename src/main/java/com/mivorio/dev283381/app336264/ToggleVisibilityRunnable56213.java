package com.mivorio.dev283381.app336264;

/**
 * Each run shows or hides the current time, then flips the flag, so repeated runs make it blink.
 */
final class ToggleVisibilityRunnable56213 implements Runnable
{
	ToggleVisibilityRunnable56213(Radio56213 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		if(radio.timeCurrent != null)
		{
			// A value of 0 is VISIBLE and 4 is INVISIBLE, which keeps the layout space.
			if(radio.trackInfoAllowed)
				radio.timeCurrent.setVisibility(0);
			else
				radio.timeCurrent.setVisibility(4);
			Radio56213 target = radio;
			boolean toggled;
			if(!radio.trackInfoAllowed)
				toggled = true;
			else
				toggled = false;
			target.trackInfoAllowed = toggled;
		}
	}

	final Radio56213 radio;
}

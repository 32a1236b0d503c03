package com.mivorio.dev283381.app336264;

/**
 * Each run shows timeCurrent when downloadsEnabled is set and hides it otherwise, keeping its
 * layout space. It then inverts the flag, so repeated runs make the label blink.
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
			if(radio.downloadsEnabled)
				radio.timeCurrent.setVisibility(0);
			else
				radio.timeCurrent.setVisibility(4);
			Radio56213 target = radio;
			boolean toggled;
			if(!radio.downloadsEnabled)
				toggled = true;
			else
				toggled = false;
			target.downloadsEnabled = toggled;
		}
	}

	final Radio56213 radio;
}

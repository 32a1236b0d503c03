/*
 * Stops the player host's owner and then has it reload its playlist, in that order.
 */
package com.mivorio.dev283381.app336264;

final class CacheOwnerRunnable implements Runnable
{
	CacheOwnerRunnable(PlayerHost playerhost)
	{
		host = playerhost;
	}

	@Override
	public final void run()
	{
		host.owner.stop();
		host.owner.refreshPlaylist();
	}

	final PlayerHost host;
}

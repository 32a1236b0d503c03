/*
 * Reports whether sharing can currently be offered.
 */
package com.mivorio.dev283381.app336264;

public interface ShareAvailability {
	boolean isAvailable();
}

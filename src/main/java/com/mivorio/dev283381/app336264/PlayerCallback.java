/*
 * Declares no methods; MediaPlayerWrapper keeps one in its eventCallback field.
 */
package com.mivorio.dev283381.app336264;

public interface PlayerCallback {
}

/*
 * Declares no methods; MediaPlayerWrapper keeps one in its stateCallback field.
 */
package com.mivorio.dev283381.app336264;

public interface StateCallback {
}

/*
 * Holds one final AudioService reference, set once by the constructor.
 */
package com.mivorio.dev283381.app336264;

/**
 * Holds the audio service whose player state CacheOwnerRunnable flushes and reloads.
 */
final class PlayerHost {
    final AudioService owner;

    PlayerHost(AudioService owner) {
        this.owner = owner;
    }
}

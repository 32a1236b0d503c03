/*
 * Holds a fixed reference to one MediaPlayerWrapper and has no other members.
 */
package com.mivorio.dev283381.app336264;

public final class PlayerHolder {
    
    final MediaPlayerWrapper owner;
    
    public PlayerHolder(MediaPlayerWrapper owner) {
        super();
        this.owner=owner;
    }
}

package com.mivorio.dev283381.app336264;

import android.media.MediaPlayer;

/**
 * {@link Runnable} used to release the Android MediaPlayer in the background. 
 */
final class PlayerReleaser implements Runnable {
    
    private MediaPlayer player;
    
    PlayerReleaser(MediaPlayer player) {
        super();
        this.player = player;
    }
    
    @Override
    public final void run() {
        // The reference is cleared after release, so running this again does nothing.
        if (player != null) {
            player.release();
            player=null;
        }
    }    
}

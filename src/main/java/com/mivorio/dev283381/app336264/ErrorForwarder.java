/*
 * Sets the owning wrapper's state to ERROR, then returns the client error listener's answer, or
 * false when none is set, which MediaPlayer treats as an unhandled error.
 */
package com.mivorio.dev283381.app336264;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;

final class ErrorForwarder implements OnErrorListener {
    
    final MediaPlayerWrapper owner;

    ErrorForwarder(MediaPlayerWrapper owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        owner.setState(PlayerState.ERROR);
        return owner.errorListener != null && owner.errorListener.onError(mp, what, extra);
    }
}

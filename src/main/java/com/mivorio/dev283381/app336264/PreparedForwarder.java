/*
 * Sets the owning wrapper's state to PREPARED before passing the prepared event to the wrapper's
 * client listener, if one is set, so that listener already sees PREPARED.
 */
package com.mivorio.dev283381.app336264;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

final class PreparedForwarder implements OnPreparedListener {
    
    final MediaPlayerWrapper owner;

    PreparedForwarder(MediaPlayerWrapper owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        owner.setState(PlayerState.PREPARED);
        if (owner.preparedListener != null) {
            owner.preparedListener.onPrepared(mp);
        }
    }
}

/*
 * Sets the owning wrapper's state to PLAYBACK_COMPLETED before passing the completion event to the
 * wrapper's client listener, if one is set, so that listener already sees the completed state.
 */
package com.mivorio.dev283381.app336264;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

final class CompletionForwarder implements OnCompletionListener {
    
    final MediaPlayerWrapper owner;

    CompletionForwarder(MediaPlayerWrapper owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        owner.setState(PlayerState.PLAYBACK_COMPLETED);
        if (owner.completionListener != null) {
            owner.completionListener.onCompletion(mp);
        }
    }
}

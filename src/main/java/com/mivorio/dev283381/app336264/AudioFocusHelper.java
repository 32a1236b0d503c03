/*
 * Wraps AudioManager focus calls for AudioService, which requests focus before starting playback
 * and abandons it on stop.
 */
package com.mivorio.dev283381.app336264;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests the audio focus for the service; a later loss of focus clears the service's focusState,
 * so the next request asks again.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Returns true when the focus is granted for the given stream type (3 = STREAM_MUSIC). */
    boolean request(int streamType) {
        // A missing AudioManager counts as not granted, and so does a denied request. The service
        // then stays Unfocused and asks again on the next start.
        return audioManager != null && audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandon() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any change other than a full gain, including transient and ducking losses, marks the
        // service Unfocused. Playback itself is not paused here.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = FocusState.Unfocused;
        }
    }
}

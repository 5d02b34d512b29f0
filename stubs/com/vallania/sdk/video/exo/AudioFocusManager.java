package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's AudioFocusManager: focus is always granted (1).
 */
public final class AudioFocusManager {
    public int updateAudioFocus(int playbackState, boolean playWhenReady) {
        return 1;
    }
}

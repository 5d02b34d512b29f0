package com.vallania.sdk.base.common.video.view;

import com.vallania.sdk.base.common.video.player.PlayState;

/**
 * Player state listener of the 2.0.4 video presenter (flow.components.video.VideoStateListener).
 */
public interface VideoStateCallback {
    void onStateChanged(VideoView videoView, PlayState state);
}

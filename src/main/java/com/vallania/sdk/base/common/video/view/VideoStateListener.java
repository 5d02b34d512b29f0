package com.vallania.sdk.base.common.video.view;

import com.vallania.sdk.base.common.video.player.PlayState;

/**
 * Player state listener of the 2.0.2 template play component (TemplatePlayStateListener).
 */
public interface VideoStateListener {
    void onStateChanged(VideoPlayerView player, PlayState state);
}

package com.vallania.sdk.base.common.video.view;

import com.vallania.sdk.base.common.video.player.IVideoPlayer;

/**
 * Told when the player renders its first frame, forwarded by BaseVideoView.
 */
public interface FirstFrameListener {
    void onFirstFrame(IVideoPlayer player);
}

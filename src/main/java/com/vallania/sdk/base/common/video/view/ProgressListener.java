package com.vallania.sdk.base.common.video.view;

import com.vallania.sdk.base.common.video.player.IVideoPlayer;

/**
 * Receives the player's progress, forwarded by BaseVideoView. Values are in milliseconds.
 */
public interface ProgressListener {
    void onProgressChanged(IVideoPlayer player, long position, long duration);
}

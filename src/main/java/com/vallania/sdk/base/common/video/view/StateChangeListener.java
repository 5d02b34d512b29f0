package com.vallania.sdk.base.common.video.view;

import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;

/**
 * Receives every PlayState change of the player, forwarded by BaseVideoView.
 */
public interface StateChangeListener {
    void onStateChanged(IVideoPlayer player, PlayState state);
}

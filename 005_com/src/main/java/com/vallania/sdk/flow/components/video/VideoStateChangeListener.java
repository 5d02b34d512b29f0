package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.base.common.video.player.IVideoPlayer;
import com.vallania.sdk.base.common.video.player.PlayState;
import com.vallania.sdk.base.common.video.view.StateChangeListener;

/**
 * Player state listener handed to the video view: it carries the presenter, and the view routes
 * each state (started, paused, completed, buffering, released) to that presenter itself.
 */
public final class VideoStateChangeListener implements StateChangeListener {
    public final VideoPlayPresenter presenter;

    public VideoStateChangeListener(VideoPlayPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onStateChanged(IVideoPlayer player, PlayState state) {
        // The video view dispatches the state to presenter directly.
    }
}

/*
 * Handles a tap on the video player by sending a click_player tracking event with the tap
 * coordinates fixed at construction, then passing the presenter's component context to
 * AdClickHandler.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.AdClickHandler;

/**
 * 视频点击追踪
 * 上报点击坐标并交给 AdClickHandler 处理
 */
public final class VideoClickTracker implements ClickCallback {

    public final float clickX;
    public final float clickY;
    public final VideoPlayPresenter presenter;

    public VideoClickTracker(VideoPlayPresenter presenter, float clickX, float clickY) {
        this.presenter = presenter;
        this.clickX = clickX;
        this.clickY = clickY;
    }

    @Override
    public void onClick(boolean isHeat) {
        // The event is tracked before the click is handled, and both steps use the same presenter
        // context.
        TrackManager.getInstance().track(new TrackEvent(presenter.componentContext, "click_player")
                .addParam("x", Float.valueOf(clickX))
                .addParam("y", Float.valueOf(clickY)));

        AdClickHandler.handleClick(presenter.componentContext);
    }
}

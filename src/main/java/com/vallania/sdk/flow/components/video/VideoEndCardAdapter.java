/*
 * Maps end-card actions onto the video event handler and its presenter. Showing the end card
 * counts as a skip, a touch down stores its coordinates and starts the ad click, and a touch up
 * reports a template click at its own point.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.components.endcard.EndCardActions;
import com.vallania.sdk.flow.components.helper.TouchHelper;

public final class VideoEndCardAdapter implements EndCardActions {

    public final VideoContainerHolder holder;

    /**
     * The field is typed as VideoContainerHolder, but every method casts it back to
     * VideoEventHandler; the cast holds for objects built through this constructor.
     */
    public VideoEndCardAdapter(VideoEventHandler holder) {
        this.holder = holder;
    }

    @Override
    public void onEndCardShown() {
        ((VideoEventHandler) holder).onSkip();
    }

    @Override
    public void onReplay() {
        // Replay sends the same onNavClick event and dravivan_choice_click tracking as the banner
        // logo click.
        VideoPlayPresenter presenter = ((VideoEventHandler) holder).presenter;

        // 触发JS事件
        if (presenter.hybridBridge != null && presenter.hybridBridge.progressTracker != null) {
            presenter.hybridBridge.progressTracker.dispatchEvent("onNavClick", null);
        }

        presenter.trackingClick("dravivan_choice_click", false);
    }

    @Override
    public void onTouchUp(float x, float y) {
        ((VideoEventHandler) holder).onTemplateClick(x, y);
    }

    @Override
    public void onTouchDown(float x, float y) {
        VideoEventHandler handler = (VideoEventHandler) holder;
        TouchHelper.saveClickCoordinates(
                handler.presenter.componentContext, x, y);
        VideoPlayPresenter presenter = handler.presenter;
        presenter.handleAdClick("template_click",
                new TemplateClickListener(presenter, x, y));
    }
}

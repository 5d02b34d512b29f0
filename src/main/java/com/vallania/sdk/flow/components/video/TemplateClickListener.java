/*
 * Click callback handed to VideoPlayPresenter.handleAdClick that records a click_player tracking
 * event with the position it was built with.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class TemplateClickListener implements ClickCallback {

    public final float x;
    public final float y;
    public final VideoPlayPresenter presenter;

    public TemplateClickListener(VideoPlayPresenter presenter, float x, float y) {
        this.presenter = presenter;
        this.x = x;
        this.y = y;
    }

    @Override
    public void onClick(boolean ignored) {
        // The boolean argument is ignored; container taps pass -1, -1, while end-card touches pass
        // their real coordinates.
        TrackManager.getInstance().track((new TrackEventData(presenter.componentContext, "click_player"))
                .putData("x", Float.valueOf(this.x))
                .putData("y", Float.valueOf(this.y))
        );
    }
}

package com.vallania.sdk.base.common.view.click.strategy;

import android.view.MotionEvent;

import com.vallania.sdk.base.common.view.click.ClickImageView;

/**
 * Accepts only touches inside the centred hot zone of the view, hotspotRate (0.01 to 1) of its
 * width and height; touches inside are then passed to the click count strategy, if any.
 */
public final class ClickRateStrategy extends ClickStrategy {
    public final float hotspotRate;
    public ClickCountStrategy clickCountStrategy;

    public ClickRateStrategy(float hotspotRate) {
        this.hotspotRate = hotspotRate;
    }

    @Override
    public boolean handleTouch(ClickImageView view, MotionEvent event) {
        float halfW = view.getWidth() * hotspotRate / 2f;
        float halfH = view.getHeight() * hotspotRate / 2f;
        float dx = Math.abs(event.getX() - view.getWidth() / 2f);
        float dy = Math.abs(event.getY() - view.getHeight() / 2f);
        if (dx > halfW || dy > halfH) {
            return false;
        }
        return clickCountStrategy == null || clickCountStrategy.handleTouch(view, event);
    }

    @Override
    public void reset() {
        if (clickCountStrategy != null) {
            clickCountStrategy.reset();
        }
    }
}

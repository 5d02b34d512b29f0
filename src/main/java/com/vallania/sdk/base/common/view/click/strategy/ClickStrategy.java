package com.vallania.sdk.base.common.view.click.strategy;

import android.view.MotionEvent;

import com.vallania.sdk.base.common.view.click.ClickImageView;

/**
 * Decides whether a touch on a click view (the close button) counts; reset starts over after a
 * click went through.
 */
public abstract class ClickStrategy {

    public abstract boolean handleTouch(ClickImageView view, MotionEvent event);

    public abstract void reset();
}

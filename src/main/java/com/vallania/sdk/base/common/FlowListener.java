/*
 * Adapts a BaseAdController to FlowCallback. Each of the twelve callbacks shown passes its
 * arguments unchanged to the controller method of the same name, on whatever thread the flow calls
 * it. Nothing is caught, filtered or reordered here, so an exception thrown by the controller
 * reaches the flow that raised the event.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.flow.FlowCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

/** A FlowCallback that hands every flow event on to its ad controller. */
public final class FlowListener implements FlowCallback {
    /**
     * Set once in the constructor and not checked, so a null controller fails with a
     * NullPointerException on the first event.
     */
    public final BaseAdController controller;

    public FlowListener(BaseAdController controller) {
        this.controller = controller;
    }

    @Override
    public void onAdPrepared(ComponentContext context) {
        controller.onAdPrepared(context);
    }

    @Override
    public void onAdComplete(ComponentContext context) {
        controller.onAdComplete(context);
    }

    @Override
    public void onAdReward(ComponentContext context) {
        controller.onAdReward(context);
    }

    @Override
    public void onAdError(ComponentContext context, ComponentError error) {
        controller.onAdError(context, error);
    }

    @Override
    public void onAdClick(ComponentContext context) {
        controller.onAdClick(context);
    }

    @Override
    public void onAdSkip(ComponentContext context) {
        controller.onAdSkip(context);
    }

    @Override
    public void onVideoComplete(ComponentContext context) {
        controller.onVideoComplete(context);
    }

    @Override
    public void onEndCardShow(ComponentContext context) {
        controller.onEndCardShow(context);
    }

    @Override
    public void onAdClosed(ComponentContext context) {
        controller.onAdClosed(context);
    }

    @Override
    public void onAdShowStart(ComponentContext context) {
        controller.onAdShowStart(context);
    }

    @Override
    public void onLeaveApp(ComponentContext context) {
        controller.onLeaveApp(context);
    }

    @Override
    public void onCustomEvent(String eventType, Object eventData) {
        // Custom events carry no ComponentContext, and the type and data reach the controller
        // untouched.
        controller.onCustomEvent(eventType, eventData);
    }
}

package com.vallania.sdk.flow;

import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * What the ad flow tells its ad controller (AdFlowManager.flowCallback). The defaults forward the
 * names AdFlowManager calls to the names the controllers implement.
 */
public interface FlowCallback {
    default void onAdPrepared(ComponentContext context) {}

    default void onAdComplete(ComponentContext context) {}

    default void onAdReward(ComponentContext context) {}

    /** A show error: the load error goes to the controller's handleAdError. */
    default void onAdError(ComponentContext context, ComponentError error) {}

    default void onShowError(ComponentContext context, ComponentError error) { onAdError(context, error); }

    default void onAdClick(ComponentContext context) {}

    default void onAdSkip(ComponentContext context) {}

    default void onVideoComplete(ComponentContext context) {}

    default void onEndCardShow(ComponentContext context) {}

    default void onAdClosed(ComponentContext context) {}

    default void onAdClose(ComponentContext context) { onAdClosed(context); }

    default void onAdShowStart(ComponentContext context) {}

    default void onAdShow(ComponentContext context) { onAdShowStart(context); }

    default void onLeaveApp(ComponentContext context) {}

    default void onCustomEvent(String eventType, Object eventData) {}
}

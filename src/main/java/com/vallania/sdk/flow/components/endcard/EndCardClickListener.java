/*
 * Runs an end card click through four stages, each in its own try/catch so that a failure in one
 * still lets the later stages run. First it hands a ClickEvent to the controller's executor, if
 * one exists. Then it tracks click_start with URLs from the ad response, sends "adClick" through
 * the ad context's listener, and finally tracks endcard_click. All inputs come from the
 * controller's public fields, and handleClick writes only controller.clickStartTime, which the
 * later stages reuse.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ClickEvent;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

/**
 * 点击回调：执行点击动作并上报点击相关事件
 */
public final class EndCardClickListener implements ClickCallback {

    /**
     * Becomes the ClickEvent name; clickUrl is added to the event params only when it is
     * non-empty.
     */
    public final String eventName;
    public final String clickUrl;
    public final EndCardPresenter2 controller;

    public EndCardClickListener(EndCardPresenter2 controller, String eventName, String clickUrl) {
        this.controller = controller;
        this.eventName = eventName;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void handleClick(boolean clickWithLoading) {
        // Wall-clock milliseconds, stored on the controller and given to both the click result
        // callback and click_start.
        controller.clickStartTime = System.currentTimeMillis();
        // With no executor, no click action runs, but the tracking stages and the adClick event
        // still happen.
        if (controller.executor != null) {
            // Stays null when the controller has no container, so "view_context" is then put as
            // null.
            Activity activity = null;
            // Exceptions while building or running the click event are logged and swallowed.
            try {
                EndCardView container = controller.container;
                if (container != null) {
                    activity = container.getActivity();
                }
                ClickEvent event = new ClickEvent();
                event.name = eventName;
                event.params.put("view_context", activity);
                event.params.put("click_with_loading", clickWithLoading);
                event.params.put("config", controller.config);
                // Receives the same clickStartTime value that click_start reports below, so both
                // share one start time.
                event.callback = new ClickResultCallback(controller.adContext, controller.container,
                        controller.adResponse, controller.clickStartTime);
                if (!TextUtils.isEmpty(clickUrl)) {
                    event.params.put("clickUrl", clickUrl);
                }
                controller.executor.execute(event);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [EndCardPresenter] Failed send click event: ", e));
            }
        }
        // Each field starts empty, so click_start still carries every key when adResponse is null
        // or lacks a value.
        String clickThroughUrl = "";
        String finalUrl = "";
        String defaultUrl = "";
        String bundleId = "";
        String landingPageUrl = "";
        String clickNativeSequence = "";
        String clickSpecialSequence = "";
        try {
            AdResponse response = controller.adResponse;
            if (response != null) {
                // The click-through URL comes only from the video response; without one, it stays
                // empty.
                if (response.getVideoResponse() != null) {
                    clickThroughUrl = controller.adResponse.getVideoResponse().getClickThroughUrl();
                }
                finalUrl = controller.adResponse.getFinalUrl();
                defaultUrl = controller.adResponse.getDefaultUrl();
                bundleId = controller.adResponse.getBundle();
                landingPageUrl = controller.adResponse.getLandingPageUrl();
                clickNativeSequence = controller.adResponse.getClickNativeSequence();
                clickSpecialSequence = controller.adResponse.getClickSpecialSequence();
            }
            // Chooses click_position from the container's runtime type. For example, a
            // WebEndCardView gives "click_end_card_webview", and a null container or any other
            // type gives "".
            EndCardView container;
            TrackManager.getInstance().track(new TrackEvent(controller.adContext, "click_start")
                    .put("click_start_time", controller.clickStartTime)
                    .put("endcard_name", controller.adContext.get("endcard_name"))
                    .putString("click_through_url", clickThroughUrl)
                    .putString("final_url", finalUrl)
                    .putString("default_url", defaultUrl)
                    .putString("bundle_id", bundleId)
                    .putString("landing_page_url", landingPageUrl)
                    .putString("click_native_sequence", clickNativeSequence)
                    .putString("click_special_sequence", clickSpecialSequence)
                    .putString("click_position",
                            (container = controller.container) instanceof WebEndCardView ? "click_end_card_webview"
                                    : container instanceof NativeEndCardViewOne ? "click_end_card_native_1"
                                    : container instanceof NativeEndCardViewTwo ? "click_end_card_native_2" : ""));
        } catch (Exception exception) {
            // A failure here means no click_start is tracked, but the adClick event and
            // endcard_click below still run.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorMessageFormatter.format("    >> [EndCardPresenter] trackClickStart Failed: ", exception));
        }
        // Sent only when adContext is non-null; the tracking stages call adContext.get inside try
        // blocks, so a null context there is caught and logged.
        ComponentContext adContext = controller.adContext;
        if (adContext != null) {
            try {
                adContext.adListener.sendEvent("adClick", null);
            } catch (Exception exception) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorMessageFormatter.format("    >> [EndCardPresenter] Failed send ad click: ", exception));
            }
        }
        try {
            TrackEvent clickEvent = new TrackEvent(controller.adContext, "endcard_click");
            // The load type, webview type and duration are added only when the container holds a
            // WebView.
            if (controller.container.getWebView() != null) {
                clickEvent.put("web_load_type", AdResponse.getMraidType(controller.webLoadType))
                        .putString("endcard_webview_type", controller.webviewType)
                        .put("duration", SystemClock.elapsedRealtime() - controller.showElapsedTime);
            }
            // Added whether or not the WebView fields above were set.
            clickEvent.put("endcard_name", controller.adContext.get("endcard_name"));
            TrackManager.getInstance().track(clickEvent);
        } catch (Exception exception) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorMessageFormatter.format("    >> [EndCardPresenter] handleClick Failed: ", exception));
        }
    }
}

/*
 * Receives results from the click flow started by BannerClickHandler and turns them into tracking
 * events. A ClickResult first throttles further clicks on the container's click callback. It then
 * reports a "click" event with the response's URLs and the time since startTime. When the click
 * succeeded on a banner-type ad, it also dispatches "onLeaveApp" through the context's
 * AdFlowManager. A successful TrackingResult not already handled reports a "track_click" event.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackingResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.FlowComponent;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.lang.ref.WeakReference;

/**
 * 处理点击流程的中间结果：上报点击埋点，点击成功时派发离开应用事件。
 */
public final class BannerClickResultCallback implements FlowComponent {
    /**
     * Held weakly so a pending flow result does not keep the context, container or response alive;
     * each may read back as null.
     */
    public final WeakReference<ComponentContext> contextRef;
    public final WeakReference<BannerContainer> containerRef;
    public final WeakReference<AdResponse> responseRef;
    public final String clickPosition;
    /**
     * Click start timestamp in milliseconds, taken from the presenter and used to compute the
     * event's duration.
     */
    public final long startTime;

    public BannerClickResultCallback(ComponentContext flowContext, BannerContainer container, AdResponse response, String clickPosition, long startTime) {
        this.contextRef = new WeakReference<>(flowContext);
        this.containerRef = new WeakReference<>(container);
        this.responseRef = new WeakReference<>(response);
        this.clickPosition = clickPosition;
        this.startTime = startTime;
    }

    @Override
    public void onResult(String apiKey, Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ClickIntermediateResultCallback] onResult, apiKey = " + apiKey + "   result = " + result);
        // Null results are logged above and otherwise ignored.
        if (result == null) return;

        try {
            final ComponentContext context = contextRef.get();
            final BannerContainer container = containerRef.get();
            final AdResponse response = responseRef.get();

            // 处理点击结果
            if (result instanceof ClickResult) {
                if (container != null) {
                    // Throttles repeated clicks on the container's click callback; skipped when
                    // the container has been collected.
                    AdClickUtils.blockQuickClick(container.getClickCallback());
                }
                ClickResult clickResult = (ClickResult) result;
                trackClickResult(clickResult);

                // 点击成功且为横幅广告时，通知离开应用
                if (clickResult.success
                        && response != null
                        && response.isBannerAdType()) {
                    try {
                        // Dispatch errors, including a missing context, are caught and logged here
                        // so they never reach the outer handler.
                        AdFlowManager dispatcher = context.componentHolder;
                        if (dispatcher != null) {
                            dispatcher.dispatch("onLeaveApp", null);
                        }
                    } catch (Exception e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] Failed send ad click: " + e);
                    }
                }
                // A ClickResult ends processing here, so a result is never handled as both kinds.
                return;
            }

            // 处理追踪结果
            if (result instanceof TrackingResult) {
                final TrackingResult trackingResult = (TrackingResult) result;
                final boolean status = trackingResult.success;
                final String url = trackingResult.trackUrl;

                // Only successful results not yet handled are reported, so tracking_status is
                // always true when sent. For example, success true with handled false is reported,
                // while handled true is skipped.
                if (!trackingResult.handled && status) {
                    TrackEvent trackMetaData = new TrackEvent(context, "track_click")
                            .put("tracking_status", status)
                            .put("track_url", url);
                    EventTracker.getInstance().track(trackMetaData);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [BannerPresenter] trackingClickFinal Failed: ", e));
        }
    }

    /**
     * 追踪点击结果
     */
    public void trackClickResult(ClickResult clickResult) {
        // A null result produces no event.
        if (clickResult == null) {
            return;
        }
        try {
            final ComponentContext context = contextRef.get();
            AdResponse response = responseRef.get();
            String targetLink = clickResult.clickThroughUrl;

            // Empty defaults keep every URL field present in the event when the response has been
            // collected.
            String finalUrl = "";
            String defaultUrl = "";
            String bundle = "";
            String landingUrl = "";
            String deeplinkUrl = "";
            String fallbackUrl = "";
            if (response != null) {
                finalUrl = response.getFinalUrl();
                defaultUrl = response.getDefaultUrl();
                bundle = response.getBundle();
                landingUrl = response.getLandingPageUrl();
                deeplinkUrl = response.getDeeplink();
                fallbackUrl = response.getFallbackUrl();
            }

            final TrackEvent trackMetaData = new TrackEvent(context, "click")
                    .put("click_url", clickResult.clickUrl)
                    .put("error_msg", clickResult.errorMsg)
                    .putExtra("is_success", clickResult.success)
                    .putExtra("click_through_url", targetLink)
                    .putExtra("final_url", finalUrl)
                    .putExtra("default_url", defaultUrl)
                    .putExtra("bundle_id", bundle)
                    .putExtra("deeplink_url", deeplinkUrl)
                    .putExtra("deeplink_fallback_url", fallbackUrl)
                    .putExtra("landing_page_url", landingUrl)
                    .putExtra("click_position", clickPosition)
                    .putExtra("click_action_name", clickResult.actionName)
                    .putExtra("click_url_redirect_status", clickResult.redirectStatus)
                    .putExtra("click_url_has_replace", clickResult.hasReplace)
                    .put("duration", System.currentTimeMillis() - startTime);
            // The duration field is elapsed milliseconds; for example, startTime 1000 and a
            // current time of 1450 give 450.
            EventTracker.getInstance().track(trackMetaData);
        } catch (Throwable e) {
            // 埋点失败时忽略
        }
    }

}

/*
 * Receives the results of click-related API calls and turns them into tracking events. It holds
 * the flow context, video container and ad response only through weak references, so each of them
 * may be gone when a result arrives, and each use checks for null. A ClickResult ends the view's
 * loading state, records a detailed click event and, for a successful banner video click,
 * dispatches onLeaveApp. A TrackingResult records track_click only when it succeeded and was not
 * flagged to skip. The click start time captured at construction yields the reported duration.
 */
package com.vallania.sdk.flow.components.video;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackingResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.FlowComponent;

import java.lang.ref.WeakReference;

public final class ClickResultCallback implements FlowComponent {

    /**
     * Weak references let the container, context and response be collected while a click request
     * is still pending. This object never keeps them alive.
     */
    public final WeakReference<FlowContext> activityRef;
    public final WeakReference<VideoContainer> viewRef;
    public final WeakReference<AdResponse> responseRef;
    public final String clickPosition;
    public final long clickStartTime;

    public ClickResultCallback(FlowContext context,
                               VideoContainer view,
                               AdResponse response,
                               String clickPosition,
                               long clickStartTime) {
        this.activityRef = new WeakReference<>(context);
        this.viewRef = new WeakReference<>(view);
        this.responseRef = new WeakReference<>(response);
        this.clickPosition = clickPosition;
        this.clickStartTime = clickStartTime;
    }

    @Override
    public void onResult(String key, Object value) {
        String LOG_PREFIX = "    >> [VideoPlayPresenter] ";
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ClickIntermediateResultCallback] onResult, apiKey = " + key + "   result = " + value);
        try {
            VideoContainer view = viewRef.get();
            AdResponse adResponse = responseRef.get();
            FlowContext context = activityRef.get();
            if (value != null && value instanceof ClickResult) {
                if (view != null) {
                    AdClickUtils.handleLoadingFinish(view.getView());
                }
                ClickResult clickApiResult = (ClickResult) value;
                trackClickResult(clickApiResult);
                // onLeaveApp is dispatched only when the click succeeded, the response is still
                // reachable and is a banner video type, and the context is still reachable. A
                // failed dispatch is logged by its own catch, so it does not reach the outer
                // handler.
                if (clickApiResult.success && adResponse != null && adResponse.isBannerVideoAdType()) {
                    if (context != null) {
                        try {
                            if (context.dispatcher != null) {
                                context.dispatcher.dispatch("onLeaveApp", null);
                            }
                        } catch (Exception e2) {
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LOG_PREFIX + "Failed send ad click: " + e2);
                        }
                    }
                }
            } else if (value != null && value instanceof TrackingResult) {
                TrackingResult apiResult = (TrackingResult) value;
                boolean success = apiResult.success;
                String clickUrl = apiResult.trackUrl;
                boolean skipTracking = apiResult.skipTracking;
                // A tracking result counts only when it succeeded and was not flagged to skip. For
                // example, success true with skipTracking true sends nothing.
                if (!skipTracking && success) {
                    com.vallania.sdk.track.EventTracker.getInstance().track(
                            new com.vallania.sdk.track.TrackEvent(context, "track_click")
                                    .put("tracking_status", success)
                                    .put("track_url", clickUrl));
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format(LOG_PREFIX + "trackingClickFinal Failed: ", e));
        }
    }

    /**
     * Builds the click event from both the API result and the ad response. The response-derived
     * fields stay empty strings when the response has already been collected. Any Throwable is
     * swallowed, so a tracking failure never propagates back into onResult.
     */
    public void trackClickResult(ClickResult result) {
        if (result == null) {
            return;
        }
        String LOG_PREFIX = "    >> [VideoPlayPresenter] ";
        try {
            AdResponse adResponse = responseRef.get();
            FlowContext context = activityRef.get();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LOG_PREFIX + "ClickApiResult =" + result);
            String clickUrl = result.clickUrl;
            String clickThroughUrl = result.clickThroughUrl;
            String finalUrl = "";
            String defaultUrl = "";
            String bundleId = "";
            String landingPageUrl = "";
            String deeplinkUrl = "";
            String deeplinkFallbackUrl = "";
            if (adResponse != null) {
                finalUrl = adResponse.getFinalUrl();
                defaultUrl = adResponse.getDefaultUrl();
                bundleId = adResponse.getBundle();
                landingPageUrl = adResponse.getLandingPageUrl();
                deeplinkUrl = adResponse.getDeeplink();
                deeplinkFallbackUrl = adResponse.getFallbackUrl();
            }
            // duration runs from the clickStartTime captured at construction to now. For example,
            // a start of 1000 and a result at 1450 gives 450 ms.
            com.vallania.sdk.track.EventTracker.getInstance().track(
                    new com.vallania.sdk.track.TrackEvent(context, "click")
                            .put("click_url", clickUrl)
                            .put("error_msg", result.errorMsg)
                            .append("is_success", result.success)
                            .append("click_through_url", clickThroughUrl)
                            .append("final_url", finalUrl)
                            .append("default_url", defaultUrl)
                            .append("bundle_id", bundleId)
                            .append("deeplink_url", deeplinkUrl)
                            .append("deeplink_fallback_url", deeplinkFallbackUrl)
                            .append("landing_page_url", landingPageUrl)
                            .append("click_position", clickPosition)
                            .append("click_action_name", result.actionName)
                            .append("click_url_has_replace", result.urlHasReplace)
                            .append("click_url_redirect_status", result.redirectStatus)
                            .put("duration", System.currentTimeMillis() - clickStartTime));
        } catch (Throwable _ignore) {
        }
    }
}

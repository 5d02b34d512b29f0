/*
 * Handles the result of the "template_click" request. The context, container and ad response are
 * held through weak references, so any of them may be null by the time a result arrives. A
 * TrackResult becomes a "track_click" event unless it was cached. A ClickResult hides the loading
 * view, is tracked as a detailed "click" event and, for successful banner clicks, dispatches
 * "onLeaveApp". Null results and other result types are ignored.
 */
package com.vallania.sdk.flow.components.banner;

import com.vallania.sdk.base.common.ExtendHelper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ResultCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.ref.WeakReference;

/** click result callback */
public final class ClickResultCallback implements ResultCallback {

    public final String clickPosition;
    /**
     * The weak references keep a pending request from holding the ad's context, container and
     * response in memory.
     */
    public final WeakReference contextRef;
    public final WeakReference containerRef;
    public final WeakReference responseRef;
    /**
     * The click start time, used to compute the "duration" value of the click event.
     */
    public final long startTime;

    public ClickResultCallback(ComponentContext context, BannerContainer container, AdResponse response, String clickPosition, long startTime) {
        this.contextRef = new WeakReference(context);
        this.containerRef = new WeakReference(container);
        this.responseRef = new WeakReference(response);
        this.clickPosition = clickPosition;
        this.startTime = startTime;
    }

    @Override
    public final void onResult(String apiKey, Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ClickIntermediateResultCallback] onResult, apiKey = " + apiKey + "   result = " + result);
        // A null result ends handling at once, with no tracking and no hiding of the loading view.
        if (result == null) {
            return;
        }

        try {
            ComponentContext context = (ComponentContext) contextRef.get();
            BannerContainer container = (BannerContainer) containerRef.get();
            AdResponse response = (AdResponse) responseRef.get();
            if (!(result instanceof ClickResult)) {
                // 点击上报的结果
                if (result instanceof TrackResult) {
                    TrackResult trackResult = (TrackResult) result;
                    boolean status = trackResult.success;
                    String error = trackResult.errorMsg;
                    String clickUrl = trackResult.trackUrl;
                    boolean isCached = trackResult.cached;
                    // The trackType value is reported under the "retry_count" key.
                    int retryCount = trackResult.trackType;
                    // A cached track result produces no "track_click" event.
                    if (!isCached) {
                        // track click event
                        TrackManager.getInstance().track(new TrackEventData(context, "track_click")
                                .putData("tracking_status", status)
                                .putData("error_msg", error)
                                .putData("retry_count", retryCount)
                                .putData("track_url", clickUrl));
                    }
                }
                return;
            }

            // remove loading view
            if (container != null) {
                // The loading view is removed only while the container is still reachable;
                // otherwise it is left as it is.
                AdViewHelper.hideLoadingView(container.getEndcardContainer());
            }

            ClickResult clickResult = (ClickResult) result;
            // The click is tracked before "onLeaveApp" is dispatched, so the event is recorded
            // even if the dispatch fails.
            trackAdClick(clickResult);

            // 点击成功并且是banner广告触发onLeaveApp
            if (clickResult.success && response != null && response.isBannerAdType()) {
                try {
                    // If the context has been collected, this dereference throws and the inner
                    // catch logs it, so the outer handler is not reached.
                    if (context.componentHolder != null) {
                        context.componentHolder.dispatchCallback("onLeaveApp", null);
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] Failed send ad click: " + e);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] trackingClickFinal Failed: " + e);
        }
    }

    public final void trackAdClick(ClickResult clickResult) {
        if (clickResult != null) {
            try {
                ComponentContext context = (ComponentContext) contextRef.get();
                AdResponse response = (AdResponse) responseRef.get();
                final String clickThroughUrl = clickResult.clickSrcUrl;

                // These stay "" when the response has been collected, so the event keeps every
                // key.
                String finalUrl = "";
                String defaultUrl = "";
                String bundleId = "";
                String landingPageUrl = "";
                String deeplinkUrl = "";
                String deeplinkFallbackUrl = "";

                if (response != null) {
                    finalUrl = response.getFinalUrl();
                    defaultUrl = response.getDefaultUrl();
                    bundleId = response.getBundle();
                    landingPageUrl = response.getLandingPageUrl();
                    deeplinkUrl = response.getDeeplink();
                    deeplinkFallbackUrl = response.getFallbackUrl();
                }

                // The duration is the wall-clock difference: a startTime of 1000 and a now of 1350
                // give 350 ms.
                long now = System.currentTimeMillis();
                // click track
                TrackEventData eventData = new TrackEventData(context, "click")
                        .putData("click_url", clickResult.clickFinalUrl)
                        .putData("error_msg", clickResult.errorMsg)
                        .putData("x", clickResult.clickX)
                        .putData("y", clickResult.clickY)
                        .putExtraData("is_success", clickResult.success)
                        .putExtraData("click_through_url", clickThroughUrl)
                        .putExtraData("final_url", finalUrl)
                        .putExtraData("default_url", defaultUrl)
                        .putExtraData("bundle_id", bundleId)
                        .putExtraData("deeplink_url", deeplinkUrl)
                        .putExtraData("deeplink_fallback_url", deeplinkFallbackUrl)
                        .putExtraData("landing_page_url", landingPageUrl)
                        .putExtraData("click_position", clickPosition)
                        .putExtraData("click_action_name", clickResult.clickAction)
                        .putExtraData("click_url_redirect_status", clickResult.clickType)
                        .putExtraData("click_url_redirect_in_webview", clickResult.clickSent)
                        .putExtraData("click_url_has_replace", clickResult.clicked)
                        .putData("duration", now - startTime)
                        .putExtraData("cre", ExtendHelper.getClickCreValue(context));
                TrackManager.getInstance().track(eventData);
            } catch (Throwable e) {
                // tracking failures are ignored
            }
        }
    }

}

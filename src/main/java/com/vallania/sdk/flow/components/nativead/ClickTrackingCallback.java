/*
 * Turns the intermediate results of a click flow into tracking events. onResult dispatches by
 * result type. A ClickResult becomes one click event holding the click outcome, the response's
 * URLs and the time since the click started. A successful TrackResult that is not a video-end
 * result becomes a track_click event. The context and response are held weakly, so this callback
 * does not keep them alive; once they are collected, the context reads as null and the response's
 * URL fields are left empty.
 */
package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.FlowComponent;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.lang.ref.WeakReference;

/**
 * 广告点击结果追踪处理类。
 * 负责监听点击逻辑的中间结果，并分发点击成功指标、失败指标以及跟踪链接的触发状态。
 */
public final class ClickTrackingCallback implements FlowComponent {

    /** 弱引用的广告流上下文。 */
    public final WeakReference contextRef;

    /**
     * Weak reference to the ad response; when it has been collected, trackClickResult reports
     * empty URL, bundle and landing page fields.
     */
    public final WeakReference responseRef;

    /**
     * Click start time in milliseconds from System.currentTimeMillis, used for the click event's
     * duration.
     */
    public final long startTime;

    public ClickTrackingCallback(ComponentContext context,AdResponse adResponse,long startTime) {
        this.contextRef = new WeakReference(context);
        this.responseRef = new WeakReference(adResponse);
        this.startTime = startTime;
    }

    @Override // FlowComponent
    public final void onResult(String apiKey, Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ClickIntermediateResultCallback] onResult, apiKey = "+ apiKey+ "   result = "+result);
        // Null results are only logged; results of any other type are ignored.
        if (result != null) {
            try {
                ComponentContext flowContext = (ComponentContext) this.contextRef.get();
                if (result instanceof ClickResult) {
                    trackClickResult((ClickResult) result);
                } else if (result instanceof TrackResult) {
                    TrackResult trackingResult = (TrackResult) result;
                    boolean success = trackingResult.success;
                    String trackUrl = trackingResult.trackUrl;
                    // Video-end results and failed tracking calls produce no event, so
                    // tracking_status is always true when it is sent.
                    if (!trackingResult.isVideoEnd && success) {
                        EventTracker.getInstance().track(new TrackEvent(flowContext, "track_click")
                                .put("tracking_status", Boolean.valueOf(success))
                                .put("track_url", trackUrl));
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        BannerLogFormatter.format("    >> [NativeImagePresenter] trackingClickFinal Failed: ", e));
            }
        }
    }

    /**
     * 上报广告点击的详细指标数据。
     * @param clickResult 点击解析结果对象，包含解析后的目标地址、响应码等。
     */
    public final void trackClickResult(ClickResult clickResult) {
        if (clickResult == null) {
            return;
        }
        // Any Throwable while building or sending the event is swallowed, and no click event is
        // reported for that result.
        try {
            // Fields start as empty strings so the event carries every key even without a
            // response.
            String landPageUrl;String defaultUrl;String bundleId;String clickThroughUrl = clickResult.clickThroughUrl;
            String deeplinkUrl = "";
            String fallbackUrl = "";
            AdResponse response = (AdResponse) this.responseRef.get();
            ComponentContext flowContext = (ComponentContext) this.contextRef.get();
            String finalUrl = "";
            if (response != null) {
                finalUrl = response.getFinalUrl();
                defaultUrl = response.getDefaultUrl();
                bundleId = response.getBundle();
                landPageUrl = response.getLandingPageUrl();
                deeplinkUrl = response.getDeeplink();
                fallbackUrl = response.getFallbackUrl();
            } else {
                // The chained assignment sets the default URL, bundle ID and landing page URL all
                // to the empty string.
                defaultUrl = "";
                bundleId = defaultUrl;
                landPageUrl = bundleId;
            }
            // duration is wall-clock milliseconds since the click started. For example, a
            // startTime of 1000 and a current time of 1350 reports 350.
            EventTracker.getInstance().track(new TrackEvent(flowContext, "click")
                    .put("click_url", clickResult.clickUrl)
                    .put("error_msg", clickResult.errorMsg)
                    .putExtra("is_success", Boolean.valueOf(clickResult.success))
                    .putExtra("click_through_url", clickThroughUrl)
                    .putExtra("final_url", finalUrl)
                    .putExtra("default_url", defaultUrl)
                    .putExtra("bundle_id", bundleId)
                    .putExtra("deeplink_url", deeplinkUrl)
                    .putExtra("deeplink_fallback_url", fallbackUrl)
                    .putExtra("landing_page_url", landPageUrl)
                    .putExtra("click_position", "click_native_image")
                    .putExtra("click_action_name", clickResult.actionName)
                    .putExtra("click_url_has_replace", Boolean.valueOf(clickResult.urlReplaced))
                    .putExtra("click_url_redirect_status", Integer.valueOf(clickResult.redirectStatus))
                    .put("duration", Long.valueOf(System.currentTimeMillis() - startTime)));
        } catch (Throwable th) {

        }
    }
}

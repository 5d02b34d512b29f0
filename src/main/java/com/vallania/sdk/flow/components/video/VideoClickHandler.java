/*
 * Receives the asynchronous outcome of an ad click and turns it into analytics events and
 * follow-up callbacks. onResult branches on the result type. A TrackResult produces a
 * "track_click" event. A ClickResult clears the stored click record, is reported through
 * trackClick as a "click" event, notifies the bridge on success and, for banner video ads, tells
 * the flow manager that the user left the app. All collaborators are held weakly, so each step
 * tolerates a referent that has already been collected.
 */
package com.vallania.sdk.flow.components.video;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.ExtendHelper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ClickSuccessNotifier;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ResultCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.ref.WeakReference;

public final class VideoClickHandler implements ResultCallback {

    /**
     * Weak, so a pending network callback does not keep the component alive; each callback reads
     * it fresh, and it may be null by then.
     */
    public final WeakReference<ComponentContext> contextRef;

    public final WeakReference<VideoContainer> containerRef;

    public final WeakReference<AdResponse> responseRef;

    public final WeakReference<ClickSuccessNotifier> bridgeRef;

    /**
     * Passed through unchanged as the "click_position" extra on the click event.
     */
    public final String clickPosition;

    /**
     * Millisecond timestamp that trackClick subtracts from System.currentTimeMillis() to get the
     * reported duration.
     */
    public final long startTime;

    public VideoClickHandler(
        ComponentContext componentContext,
        VideoContainer videoContainer,
        AdResponse adResponse,
        ClickSuccessNotifier bridge,
        String clickPosition,
        long startTime
    ) {
        this.contextRef = new WeakReference<>(componentContext);
        this.containerRef = new WeakReference<>(videoContainer);
        this.responseRef = new WeakReference<>(adResponse);
        this.bridgeRef = new WeakReference<>(bridge);
        this.clickPosition = clickPosition;
        this.startTime = startTime;
    }

    @Override
    public final void onResult(String str, Object obj) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
            "    >> [ClickIntermediateResultCallback] onResult, apiKey = " + str + "   result = " + obj);
        VideoContainer videoContainer = null;
        AdResponse adResponse = null;
        ComponentContext componentContext = null;
        try {
            videoContainer = this.containerRef.get();
            adResponse = this.responseRef.get();
            componentContext = this.contextRef.get();
            // Anything that is not a ClickResult ends here; only a TrackResult produces an event,
            // and other types, including null, are ignored.
            if (obj == null || !(obj instanceof ClickResult)) {
                if (obj instanceof TrackResult) {
                    TrackResult trackResult = (TrackResult) obj;
                    boolean success = trackResult.success;
                    String trackUrl = trackResult.trackUrl;
                    String errorMsg = trackResult.errorMsg;
                    boolean cached = trackResult.cached;
                    // The track type value is reported under the "retry_count" key.
                    int retryCount = trackResult.trackType;
                    // Results flagged as cached produce no event at all.
                    if (!cached) {
                        TrackManager.getInstance().track(
                            new TrackEventData(componentContext, "track_click").putData("tracking_status", Boolean.valueOf(success)).putData(
                                "error_msg", errorMsg).putData("retry_count", Integer.valueOf(retryCount)).putData("track_url", trackUrl));
                    }
                }
                return;
            }
            // The click record is cleared only while the container is still referenced, even
            // though the record is looked up by the response.
            if (videoContainer != null) {
                AdViewHelper.clearClickRecord(adResponse);
            }
            ClickResult clickResult = (ClickResult) obj;
            // Failed clicks are tracked too; only the steps after this depend on success.
            trackClick(clickResult);
            if (clickResult.success) {
                // A collected or absent bridge silently skips the notification.
                ClickSuccessNotifier bridge = this.bridgeRef.get();
                if (bridge != null) {
                    bridge.notifyClickSuccess();
                }
            }
            // The leave-app callback needs both a successful click and a live response to check
            // the ad type.
            if (!clickResult.success || adResponse == null) {
                return;
            }
            // Banner video ads report leaving the app after a successful click
            if (adResponse.isBannerVideoAdType() && componentContext != null) {
                try {
                    // A null holder means no callback is dispatched; dispatch errors are caught
                    // here and logged with their own message instead of reaching the outer
                    // handler.
                    AdFlowManager adFlowManager = componentContext.componentHolder;
                    if (adFlowManager != null) {
                        adFlowManager.dispatchCallback("onLeaveApp", null);
                    }
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "    >> [VideoPlayPresenter] Failed send ad click: " + e);
                }
            }
        } catch (Exception e2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                VideoLogFormatter.format("    >> [VideoPlayPresenter] trackingClickFinal Failed: ", e2));
        }
    }

    /**
     * Builds one "click" event from the click result and whatever the ad response still offers. A
     * null result does nothing, and any Throwable is swallowed so tracking never disturbs click
     * handling.
     */
    public final void trackClick(ClickResult clickResult) {
        if (clickResult != null) {
            try {
                AdResponse adResponse = this.responseRef.get();
                ComponentContext componentContext = this.contextRef.get();
                VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [VideoPlayPresenter] ClickApiResult =" + clickResult
                );
                String clickUrl = clickResult.clickFinalUrl;
                String clickThroughUrl = clickResult.clickSrcUrl;
                // The response-derived values stay empty strings when the response has been
                // collected, so the event still carries every key.
                String finalUrl = "";
                String defaultUrl = "";
                String bundle = "";
                String landingPageUrl = "";
                String deeplink = "";
                String fallbackUrl = "";
                if (adResponse != null) {
                    finalUrl = adResponse.getFinalUrl();
                    defaultUrl = adResponse.getDefaultUrl();
                    bundle = adResponse.getBundle();
                    landingPageUrl = adResponse.getLandingPageUrl();
                    deeplink = adResponse.getDeeplink();
                    fallbackUrl = adResponse.getFallbackUrl();
                }
                // "duration" is the time since construction; for example, a handler built at 10000
                // ms and a result at 12500 ms reports 2500.
                TrackManager.getInstance().track(
                    new TrackEventData(componentContext, "click").putData("click_url", clickUrl).putData(
                        "error_msg",
                        clickResult.errorMsg
                    ).putData("x", Float.valueOf(clickResult.clickX)).putData(
                        "y",
                        Float.valueOf(clickResult.clickY)
                    ).putExtraData("is_success", Boolean.valueOf(
                        clickResult.success
                    )).putExtraData(
                        "click_through_url",
                        clickThroughUrl
                    ).putExtraData("final_url", finalUrl).putExtraData("default_url", defaultUrl).putExtraData(
                        "bundle_id",
                        bundle
                    ).putExtraData("deeplink_url", deeplink).putExtraData(
                        "deeplink_fallback_url",
                        fallbackUrl
                    ).putExtraData("landing_page_url", landingPageUrl).putExtraData(
                        "click_position",
                        this.clickPosition
                    ).putExtraData("click_action_name", clickResult.clickAction).putExtraData(
                        "click_url_has_replace",
                        Boolean.valueOf(clickResult.clicked)
                    ).putExtraData("click_url_redirect_status", Integer.valueOf(
                        clickResult.clickType
                    )).putExtraData(
                        "cre",
                        ExtendHelper.getClickCreValue(componentContext)
                    ).putExtraData("click_url_redirect_in_webview", Boolean.valueOf(
                        clickResult.clickSent
                    )).putData(
                        "duration",
                        Long.valueOf(System.currentTimeMillis() - this.startTime)
                    )
                );
            } catch (Throwable ignored) {
            }
        }
    }
}

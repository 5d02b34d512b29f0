/*
 * Records click analytics for an end card. onResult receives the asynchronous results of a click:
 * a ClickResult goes to trackClick, which logs a "click" event enriched with the ad response's
 * URLs and the container kind, and a TrackingResult becomes a "track_click" event. The flow
 * context, container and ad response are held only through weak references, so each may already be
 * gone when a result arrives, and each use checks for null. Failures in either path are caught, so
 * a tracking problem does not propagate into the caller.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.model.api.TrackingResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.FlowComponent;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

import java.lang.ref.WeakReference;

public final class EndCardClickListener implements FlowComponent {

    /**
     * Weak so this listener does not keep the flow context alive; get() may return null, and
     * TrackEvent then receives null.
     */
    public final WeakReference<FlowContext> contextRef;

    /**
     * Start of the click on the System.currentTimeMillis clock, since trackClick subtracts it from
     * that clock to report duration.
     */
    public final long startTime;

    public final WeakReference<EndCardContainer> containerRef;

    public final WeakReference<AdResponse> responseRef;

    public EndCardClickListener(FlowContext context, EndCardContainer container, AdResponse adResponse, long startTime) {
        contextRef = new WeakReference<>(context);
        containerRef = new WeakReference<>(container);
        responseRef = new WeakReference<>(adResponse);
        this.startTime = startTime;
    }

    @Override
    public final void onResult(String component, Object result) {
        VallaniaLog.AdLogEvent logEvent1 = VallaniaLog.AdLogEvent.CUSTOM;
        StringBuilder stringBuilder = new StringBuilder("    >> [ClickIntermediateResultCallback] onResult, apiKey = ");
        stringBuilder.append(component);
        stringBuilder.append("   result = ");
        stringBuilder.append(result);
        VallaniaLog.log(logEvent1, stringBuilder.toString());
        // A null result is only logged, and any type other than ClickResult or TrackingResult is
        // ignored after logging.
        if (result != null) {
            String trackingUrl;
            try {
                FlowContext context = (FlowContext) contextRef.get();
                EndCardContainer container = (EndCardContainer) containerRef.get();
                if (result instanceof ClickResult) {
                    if (container != null) {
                        // Guards the container's view against an immediate repeat click before the
                        // click event is recorded.
                        AdClickUtils.blockQuickClick(container.getView());
                    }
                    trackClick((ClickResult) result);
                } else if (result instanceof TrackingResult) {
                    Boolean trackingSuccess = ((TrackingResult) result).success;
                    trackingUrl = ((TrackingResult) result).trackUrl;
                    // Status and URL are passed through as received, including null values.
                    EventTracker.getInstance().track(new com.vallania.sdk.track.TrackEvent(context, "track_click").addParam("tracking_status", trackingSuccess).addParam("track_url", trackingUrl));
                }
            } catch (Exception e) {
                // Any exception from reading the result or tracking it is logged here and not
                // rethrown.
                VallaniaLog.AdLogEvent logEvent2 = VallaniaLog.AdLogEvent.CUSTOM;
                String str2 = BannerLogFormatter.format("    >> [EndCardPresenter] trackingClickFinal Failed: ", e);
                VallaniaLog.log(logEvent2, str2);
            }
        }
    }

    public final void trackClick(ClickResult clickResult) {
        try {
            FlowContext context = (FlowContext) contextRef.get();
            AdResponse adResponse = (AdResponse) responseRef.get();
            // The weak references are read before this check, but nothing else happens for a null
            // click result.
            if (clickResult == null) {
                return;
            }
            String rawClickUrl = clickResult.clickUrl;
            String finalUrl = clickResult.clickThroughUrl;
            // Each response-derived field starts as an empty string, so the event still carries
            // every key when the weakly held response has been collected.
            String finalUrlStr = "";
            String defaultUrlStr = "";
            String bundleStr = "";
            String landingPageUrlStr = "";
            String deeplinkStr = "";
            String fallbackUrlStr = "";
            if (adResponse != null) {
                finalUrlStr = adResponse.getFinalUrl();
                defaultUrlStr = adResponse.getDefaultUrl();
                bundleStr = adResponse.getBundle();
                landingPageUrlStr = adResponse.getLandingPageUrl();

                deeplinkStr = adResponse.getDeeplink();
                fallbackUrlStr = adResponse.getFallbackUrl();
            }
            EndCardContainer container = (EndCardContainer) this.containerRef.get();
            // click_position is chosen by container type, tested in this order:
            // EndCardWebViewContainer gives click_end_card_webview, EndCardNativeContainer2 gives
            // click_end_card_native_1, EndCardNativeContainer gives click_end_card_native_2, and a
            // missing or other container gives an empty string. Duration is now minus startTime,
            // so a click started at 10000 and tracked at 12500 reports 2500 ms.
            EventTracker.getInstance().track(
                    new TrackEvent(context, "click").addParam("click_url", rawClickUrl).addParam("error_msg", clickResult.errorMessage).addExtra("is_success", clickResult.success).addExtra("click_through_url", finalUrl).addExtra("final_url", finalUrlStr).addExtra("default_url", defaultUrlStr).addExtra("bundle_id", bundleStr).addExtra("deeplink_url", deeplinkStr).addExtra("deeplink_fallback_url", fallbackUrlStr).addExtra("landing_page_url", landingPageUrlStr).addExtra("click_position", (container == null ? "" : container instanceof EndCardWebViewContainer ? "click_end_card_webview" : container instanceof EndCardNativeContainer2 ? "click_end_card_native_1" : container instanceof EndCardNativeContainer ? "click_end_card_native_2" : "")).addExtra("click_action_name", clickResult.actionName)

                            .addExtra("click_url_has_replace", clickResult.urlReplaced)
                            .addExtra("click_url_redirect_status", clickResult.redirectStatus).
                            addParam("duration", System.currentTimeMillis() - startTime));
        } catch (Throwable th) {
            // Any Throwable, including errors, is swallowed without logging, so a failed click
            // event is silently dropped.
            return;
        }
    }
}

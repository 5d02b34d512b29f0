/*
 * Handles an end-card click for EndCardPresenter2 in four steps, each with its own error handling
 * so one failure doesn't stop the rest. First, it sends the named event through the host's
 * executor with the activity, loading flag, config, optional click URL and an EndCardClickListener
 * holding the click time. Next, it tracks click_start with the response's URLs and sequences plus
 * the container kind. It then dispatches adClick on the host context. Finally, it tracks
 * endcard_click, adding web load details when the container has a WebView.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.EventMessage;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;

/**
 * EndCardPresenter2 的点击回调处理器
 */
public final class EndCardClickHandler implements ClickCallback {

    public final EndCardPresenter2 host;
    public final String eventName;
    public final String clickUrl;

    /**
     * 创建点击处理器
     * 
     * @param host 宿主 Presenter
     * @param eventName 事件名称
     * @param clickUrl 点击 URL
     */
    public EndCardClickHandler(EndCardPresenter2 host, String eventName, String clickUrl) {
        this.host = host;
        this.eventName = eventName;
        this.clickUrl = clickUrl;
    }

    @Override
    public void handleClick(boolean clickWithLoading) {
        // This click's time, for the listener's duration and for click_start.
        host.lastEventTime = System.currentTimeMillis();
        // 发送点击事件到 executor
        com.vallania.sdk.flow.executor.FlowExecutor executor = host.executor;
        // Without an executor no event is sent, but click_start, adClick and endcard_click are
        // still reported below.
        if (executor != null) {
            Activity activity = null;
            try {
                EndCardContainer endCardContainer = host.container;
                if (endCardContainer != null) {
                    activity = endCardContainer.getActivity();
                }

                EventMessage eventMessage = new EventMessage();
                eventMessage.name = eventName;
                // view_context is null when the host has no container.
                eventMessage.params.put("view_context", activity);
                eventMessage.params.put("click_with_loading", clickWithLoading);
                eventMessage.params.put("config", host.config);

                // The listener gets the host's context, container, response and this click's time
                // as they are now; later reassignments on the host don't reach it.
                eventMessage.callback = new EndCardClickListener(
                        host.context,
                        host.container,
                        host.adResponse2,
                        host.lastEventTime
                );

                // clickUrl is added only when non-empty, so receivers see no key rather than an
                // empty value.
                if (!TextUtils.isEmpty(clickUrl)) {
                    eventMessage.params.put("clickUrl", clickUrl);
                }
                executor.execute(eventMessage);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] Failed send click event: ", e));
            }
        }
        
        // 上报 click_start 事件
        String clickUrl = "";
        // Defaults are empty strings, so click_start carries every key even when adResponse2 or
        // its video response is missing. The clickUrl just above is a local that hides the
        // constructor's URL from here on.
        String finalUrl = "";
        String defaultUrl = "";
        String bundle = "";
        String landingPageUrl = "";
        String clickNativeSequence = "";
        String clickSpecialSequence = "";
        
        try {
            if (host.adResponse2 != null) {
                VideoResponse videoResponse = host.adResponse2.getVideoResponse();
                if (videoResponse != null) {
                    clickUrl = videoResponse.getClickThroughUrl();
                }
                finalUrl = host.adResponse2.getFinalUrl();
                defaultUrl = host.adResponse2.getDefaultUrl();
                bundle = host.adResponse2.getBundle();
                landingPageUrl = host.adResponse2.getLandingPageUrl();
                clickNativeSequence = host.adResponse2.getClickNativeSequence();
                clickSpecialSequence = host.adResponse2.getClickSpecialSequence();

            }
            String clickPosition = "";
            EndCardContainer endCardContainer = host.container;
            // EndCardNativeContainer2 maps to click_end_card_native_1 and EndCardNativeContainer
            // to click_end_card_native_2. Any other container sends an empty position.
            if (endCardContainer instanceof EndCardWebViewContainer) {
                clickPosition = "click_end_card_webview";
            } else if (endCardContainer instanceof EndCardNativeContainer2){
                clickPosition = "click_end_card_native_1";
            }else if (endCardContainer instanceof EndCardNativeContainer){
                clickPosition = "click_end_card_native_2";
            }
            EventTracker.getInstance().track(new TrackEvent(host.context, "click_start")
                    .put("click_start_time", host.lastEventTime)
                    .putString("click_through_url", clickUrl)
                    .putString("final_url", finalUrl)
                    .putString("default_url", defaultUrl)
                    .putString("bundle_id", bundle)
                    .putString("landing_page_url", landingPageUrl)
                    .putString("click_native_sequence", clickNativeSequence)
                    .putString("click_special_sequence", clickSpecialSequence)
                    .putString("click_position", clickPosition));
        }catch (Exception e){
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] trackClickStart Failed: ", e));
        }

        ComponentContext endcard_context = host.context;
        if (endcard_context != null){
            try {
                // adClick is dispatched with no payload, even when the executor step failed.
                endcard_context.eventDispatcher.dispatch("adClick", null);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] Failed send ad click: ", e));
            }
        }

        try {
            // duration is only meaningful if shownTime was taken from elapsedRealtime too. For
            // example, shown at 10000 ms and clicked at 13500 ms gives 3500.
            long nowTime = SystemClock.elapsedRealtime();
            TrackEvent webViewTrackEvent = new TrackEvent(host.context, "endcard_click");

            // host.container is dereferenced without a check, so a null container falls into the
            // catch and this event is not tracked. A container without a WebView sends the event
            // with no extra fields.
            if (host.container.getWebView() != null) {
                webViewTrackEvent.put("web_load_type", AdResponse.getMraidType(host.mraidType))
                        .putString("endcard_webview_type", host.endCardType)
                        .put("duration", nowTime - host.shownTime);
            }
            EventTracker.getInstance().track(webViewTrackEvent);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [EndCardPresenter] handleClick Failed: ", e));
        }
    }
}

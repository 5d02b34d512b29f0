/*
 * Handles one end-card click in four stages, each in its own try block so a failure in one is
 * logged and the later stages still run. First it posts an ApiRequest, keyed by the event name, to
 * the presenter's mainThreadCallback, with a ClickResultCallback that receives the outcome later.
 * Next it stamps the presenter's clickTime and tracks "click_start". It then dispatches "adClick"
 * through the component holder and finally tracks "endcard_click". All state is read from and
 * written to the shared EndCardController.
 */
package com.vallania.sdk.flow.components.endcard;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.components.helper.ClickCallback;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.EndcardHybridLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridge;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Click callback bound to one presenter, event name and optional click URL, which are fixed at
 * construction.
 */
public final class ClickHandler implements ClickCallback {
    public final String eventName;
    public final String clickUrl;
    public final EndCardController presenter;

    public ClickHandler(EndCardController presenter, String eventName, String clickUrl) {
        this.presenter = presenter;
        this.eventName = eventName;
        this.clickUrl = clickUrl;
    }

    @Override
    public void handleClick(boolean clickWithLoading) {
        EndCardController pre = this.presenter;
        String eventName = this.eventName;
        String clickUrl = this.clickUrl;
        // With no mainThreadCallback the request stage is skipped, but the tracking and dispatch
        // stages below still run.
        if (pre.mainThreadCallback != null) {
            Activity activity = null;
            // Any exception while building or posting the request is logged and dropped.
            try {
                // 1. 安全获取 Activity 上下文
                EndCardContainer viewContainer = pre.container;
                if (viewContainer != null) {
                    // The activity stays null when there is no container, and null is still put
                    // under "view_context".
                    activity = viewContainer.getActivity();
                }

                // 2. 构建 API 请求
                ApiRequest apiRequest = new ApiRequest();
                apiRequest.apiKey = eventName;

                // 3. 填充必要参数
                apiRequest.params.put("view_context", activity); // UI 相关上下文
                apiRequest.params.put("click_with_loading", clickWithLoading);
                apiRequest.params.put("config", pre.config);

                // 4. 设置业务上下文
                ComponentContext businessContext = pre.componentContext;

                // 5. 创建点击结果回调
                EndCardContainer container = pre.container;
                AdResponse adResponse = pre.adResponse;
                // The bridge is found only when the container provides a mini template that is a
                // hybrid layer; otherwise the callback holds a null bridge and skips its success
                // notification.
                HybridBridge eventBridge = null;
                if (container instanceof EndCardProvider) {
                    EndCardTemplateLayer miniTemplate = ((EndCardProvider) container).getMiniTemplate();
                    if (miniTemplate instanceof EndcardHybridLayer) {
                        eventBridge = ((EndcardHybridLayer) miniTemplate).eventBridge;
                    }
                }
                // pre.clickTime is read here, before the assignment further down writes the time
                // of this click, so the callback receives the value the presenter held at this
                // moment.
                ClickResultCallback resultCallback = new ClickResultCallback(
                        businessContext,
                        container,
                        adResponse,
                        eventBridge,
                        pre.clickTime
                );
                
                apiRequest.resultCallback = resultCallback;

                // 6. 只在 clickUrl 不为空时才传递
                if (!TextUtils.isEmpty(clickUrl)) {
                    apiRequest.params.put("clickUrl", clickUrl);
                }

                // 7. 分发请求
                pre.mainThreadCallback.post(apiRequest);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardPresenter] Failed send click event: ", e));
            }
        }

        // Empty-string defaults keep the tracked fields present when there is no ad response or
        // video response.
        String clickThroughUrl = "";
        String finalUrl = "";
        String defaultUrl = "";
        String bundleId = "";
        String landingPageUrl = "";
        String clickNativeSequence = "";
        String clickSpecialSequence = "";
        try {
            if (pre.adResponse != null) {
                if (pre.adResponse.getVideoResponse() != null) {
                    clickThroughUrl = pre.adResponse.getVideoResponse().getClickThroughUrl();
                }
                finalUrl = pre.adResponse.getFinalUrl();
                defaultUrl = pre.adResponse.getDefaultUrl();
                bundleId = pre.adResponse.getBundle();
                landingPageUrl = pre.adResponse.getLandingPageUrl();
                clickNativeSequence = pre.adResponse.getClickNativeSequence();
                clickSpecialSequence = pre.adResponse.getClickSpecialSequence();
            }
            // Stamps the click time on the shared presenter, so later readers of clickTime see the
            // time of this click.
            pre.clickTime = System.currentTimeMillis();
            EndCardContainer container = pre.container;
            // click_position is derived from the container type: a WebView container gives
            // "click_end_card_webview"; a native container gives "click_end_card_native_2" when
            // its adType is TEMPLATE_2603 and "click_end_card_native_1" otherwise; any other
            // container, or null, gives an empty string.
            TrackEventData trackClickStart =
                    new TrackEventData(pre.componentContext, "click_start")
                            .putData("click_start_time", pre.clickTime)
                            .putData("endcard_name", pre.componentContext.get("endcard_name"))
                            .putExtraData("click_through_url", clickThroughUrl)
                            .putExtraData("final_url", finalUrl)
                            .putExtraData("default_url", defaultUrl)
                            .putExtraData("bundle_id", bundleId)
                            .putExtraData("landing_page_url", landingPageUrl)
                            .putExtraData("click_native_sequence", clickNativeSequence)
                            .putExtraData("click_special_sequence", clickSpecialSequence)
                            .putExtraData("click_position", (container instanceof EndCardWebViewContainer ? "click_end_card_webview" : (container instanceof EndCardNativeContainer ? (((EndCardNativeContainer) container).adType == EndCardTemplateIds.TEMPLATE_2603 ? "click_end_card_native_2" : "click_end_card_native_1") : "")));

            TrackManager.getInstance().track(trackClickStart);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] trackClickStart Failed: ", e));
        }

        // 分发 adClick 事件
        ComponentContext componentContext = pre.componentContext;
        if (componentContext != null) {
            try {
                // Other components listening on the holder learn of the click here; a null context
                // skips only this dispatch.
                componentContext.componentHolder.dispatchEvent("adClick", null);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [EndCardPresenter] Failed send ad click: ", e));
            }
        }

        try {
            TrackEventData builder =
                    new TrackEventData(pre.componentContext, "endcard_click");
            // WebView-specific fields are added only when the container has a WebView. Duration is
            // the elapsed-realtime gap since the presenter's loadStartTime; for example, a load
            // started at 5000 ms and a click at 7200 ms give 2200.
            if (pre.container.getWebView() != null) {
                builder.putData("web_load_type", AdResponse.getMraidType(pre.mraidType))
                        .putExtraData("endcard_webview_type", pre.webViewType)
                        .putData("duration", SystemClock.elapsedRealtime() - pre.loadStartTime);
            }
            // endcard_name is added in every case, whether or not the WebView fields were added.
            builder.putData("endcard_name", pre.componentContext.get("endcard_name"));
            TrackManager.getInstance().track(builder);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] handleClick Failed: ", e));
        }
    }
}

/*
 * Receives the asynchronous outcome of a click request that ClickHandler posted, and turns it into
 * UI updates and tracking events. The context, container, ad response and bridge are held only
 * through weak references, so a pending request does not keep the end card alive, and each one may
 * be gone by the time a result arrives. onResult branches on the result type. A ClickResult hides
 * the loading view, is tracked as "click" by trackClickResult and, on success, notifies the hybrid
 * bridge. A TrackResult is tracked as "track_click". Any other result type is ignored.
 */
package com.vallania.sdk.flow.components.endcard;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.ExtendHelper;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.endcard.template.EndCardTemplateIds;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.ClickSuccessNotifier;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ResultCallback;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.lang.ref.WeakReference;

public final class ClickResultCallback implements ResultCallback {
    public final WeakReference<ComponentContext> adContextRef;
    public final WeakReference<EndCardContainer> endCardRef;
    public final WeakReference<AdResponse> adResponseRef;
    public final WeakReference<HybridBridge> bridgeRef;
    /**
     * Click time captured when the request was built; used to measure how long the click took to
     * resolve.
     */
    public final long clickTimeMillis;

    public ClickResultCallback(ComponentContext adContext, EndCardContainer endCard, 
                     AdResponse adResponse, HybridBridge bridge, long clickTimeMillis) {
        this.adContextRef = new WeakReference<>(adContext);
        this.endCardRef = new WeakReference<>(endCard);
        this.adResponseRef = new WeakReference<>(adResponse);
        this.bridgeRef = new WeakReference<>(bridge);
        this.clickTimeMillis = clickTimeMillis;
    }


    @Override
    public void onResult(String apiKey, Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ClickIntermediateResultCallback] onResult, apiKey = " + apiKey + "   result = " + result);
        // A null result does nothing at all; it is only logged above.
        if (result != null) {
        try {
            ComponentContext adContext = adContextRef.get();
            EndCardContainer endCard = endCardRef.get();
            // 1. 处理 ClickResult 结果
            if (result instanceof com.vallania.sdk.base.common.model.api.ClickResult) {
                    // 1.1 隐藏加载动画
                    if (endCard != null) {
                        // The loading view is hidden before tracking, whether the click succeeded
                        // or failed.
                        AdViewHelper.hideLoadingView(endCard.getLoadingView());
                    }
                
                com.vallania.sdk.base.common.model.api.ClickResult clickResult =
                    (com.vallania.sdk.base.common.model.api.ClickResult) result;
                
                // 1.2. 触发 Track 上报
                trackClickResult(clickResult);
                
                // 1.3. HybridBridge 通知站点点击结果
                if (clickResult.success) {
                    // The bridge is notified only on success; it is skipped when it was never set
                    // or has been collected.
                    ClickSuccessNotifier bridge = (ClickSuccessNotifier) bridgeRef.get();
                    if (bridge != null) {
                        bridge.notifyClickSuccess();
                    }
                }
            } 
            // 2. 处理 TrackResult 结果
            else if (result instanceof com.vallania.sdk.base.common.model.api.TrackResult) {
                com.vallania.sdk.base.common.model.api.TrackResult trackResult =
                    (com.vallania.sdk.base.common.model.api.TrackResult) result;
                boolean isSuccess = trackResult.success;
                String trackUrl = trackResult.trackUrl;
                String errorMessage = trackResult.errorMsg;
                int type = trackResult.trackType;
                // The TrackResult's trackType is reported under the key "retry_count".
                TrackEventData trackingStatus =
                        new TrackEventData(adContext, "track_click")
                                .putData("tracking_status", Boolean.valueOf(isSuccess))
                                .putData("error_msg", errorMessage)
                                .putData("retry_count", Integer.valueOf(type))
                                .putData("track_url", trackUrl)
                                .putData("endcard_name", adContext.get("endcard_name"));
                TrackManager.getInstance().track(trackingStatus);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardPresenter] trackingClickFinal Failed: ", e));
        }
        }
    }

    /**
     * 触发点击结果 Track 上报
     */
    public void trackClickResult(com.vallania.sdk.base.common.model.api.ClickResult clickResult) {
        try {
            ComponentContext adContext = adContextRef.get();
            AdResponse adResponse = adResponseRef.get();
            if (clickResult != null) {
                String finalClickUrl = clickResult.clickFinalUrl;
                String clickThroughUrl = clickResult.clickSrcUrl;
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

                EndCardContainer endCard = endCardRef.get();
                // Duration is the wall-clock time since the click was built; for example, a click
                // at 1000 ms and a result at 1450 ms give 450. click_position follows the same
                // container rules as in ClickHandler, and it is an empty string when the container
                // has been collected.
                TrackManager.getInstance().track(new TrackEventData(adContext, "click")
                        .putData("click_url", finalClickUrl)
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
                        .putExtraData("click_position", (endCard == null ? "" : (endCard instanceof EndCardWebViewContainer ? "click_end_card_webview" : (endCard instanceof EndCardNativeContainer ? (((EndCardNativeContainer) endCard).adType == EndCardTemplateIds.TEMPLATE_2603 ? "click_end_card_native_2" : "click_end_card_native_1") : ""))))
                        .putExtraData("click_action_name", clickResult.clickAction)
                        .putExtraData("click_url_has_replace", Boolean.valueOf(clickResult.clicked))
                        .putExtraData("click_url_redirect_status", Integer.valueOf(clickResult.clickType))
                        .putExtraData("click_url_redirect_in_webview", Boolean.valueOf(clickResult.clickSent))
                        .putData("duration", Long.valueOf(System.currentTimeMillis() - this.clickTimeMillis))
                        .putData("endcard_name", adContext.get("endcard_name"))
                        .putExtraData("cre", ExtendHelper.getClickCreValue(adContext)));
            }
        } catch (Throwable ignored) {
        }
    }

}

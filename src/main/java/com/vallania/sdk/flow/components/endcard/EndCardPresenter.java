/*
 * Runs the end card that appears after a video ad, for either a WebView container or one of two
 * native containers, and reports its show, click and close events. A load method (`loadWebEndCard`
 * or `loadNativeEndCard`) starts it: it fills the container, schedules the close button on the
 * main-thread handler, and calls `callbackAdShow`, which records `showTime` for later duration
 * metrics. Clicks come in through `onIdle` and `onPageStarted` and go to `sendClickEvent`, which
 * hands a `FlowModel` command to the executor. The executor later answers through
 * `trackClickFinal`, whose click duration is measured from the `clickTime` that `sendClickEvent`
 * stamped. `handleCloseClick` and `destroyPresenter` end the flow, and `destroyPresenter` also
 * cancels every pending handler task.
 */
package com.vallania.sdk.flow.components.endcard;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.endcard.EndCardWebViewComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.common.model.api.ApiResult2;
import com.vallania.sdk.base.common.setting.AdSettingsHolder;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.view.AdWebViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.ComponentExecutor;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.flow.model.FlowModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;

import org.json.JSONObject;

import lombok.SneakyThrows;

public final class EndCardPresenter extends EndCardWebViewComponent {
    public final EndCardHost container;
    public final ComponentContext adContext;
    public final AdResponse adResponse;
    public final ComponentExecutor executor;
    public final JSONObject config;
    /**
     * Bound to the main looper, so the close-button delay, the video-click timeout and the
     * countdown task all run on the UI thread, and `destroyPresenter` can cancel them all in one
     * call.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays 0 until `loadWebEndCard` reads it from the companion; the tracking code turns it into
     * a load-type string with `AdResponse.getMraidType`.
     */
    public int mraidType = 0;
    /**
     * Also 0 until a web load, and `callbackAdShow` stores it in the context only when it is above
     * 0.
     */
    public int endCardWebViewType = 0;
    /**
     * Set from `SystemClock.elapsedRealtime` in `callbackAdShow`, so show-to-click and
     * show-to-close durations do not move when the wall clock is changed.
     */
    public long showTime;


    public int endCardType = 1;// 1代表webview或第一种native，2代表第二种native
    public boolean videoClickFired = false;
    /**
     * Wall-clock time of the last click that `onIdle` accepted; it debounces repeated taps.
     */
    public long lastClickTime = 0;
    /**
     * Wall-clock time of the latest `sendClickEvent`; `trackClick` subtracts it to measure how
     * long the click request took.
     */
    public long clickTime;

    /**
     * Armed by `onIdle` when the companion has no click-through URL. If `onPageStarted` has not
     * cancelled it within `videoClickDelay`, the click is reported as `video_click` with no URL.
     * Setting the flag first stops a late `onPageStarted` from reporting a second click.
     */
    public final Runnable videoClickTimeout = () -> {
        videoClickFired = true;
        sendClickEvent("video_click", null);
    };
    public boolean closeButtonShown = false;
    public int showState;

    // 构造函数等基础方法
    public EndCardPresenter(EndCardHost container, ComponentContext adContext, AdResponse adResponse, ComponentExecutor executor, JSONObject config) {
        // The superclass gets the companion as its own argument; `getCompanion` returns null on a
        // missing response or video response instead of throwing.
        super(getCompanion(adResponse), adResponse, adContext);

        this.container = container;
        this.adContext = adContext;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        // The presenter is marked loaded here in the constructor, before any load method has run.
        this.loadSucceeded = true;
        try {
            // 根据容器类型设置默认值
            if (container instanceof EndCardNativeContainer2) {
                this.endCardType = 2;
            } else if (container instanceof NativeEndCardContainer) {
                this.endCardType = 1;
            } else  {
                this.endCardType = 1;
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] set EndCardPresenter construct Failed: " + e);
            // The error is logged and then rethrown, so a failed type check still stops
            // construction.
            throw e;
        }

        // 设置点击监听器
        if (container != null) {
            try{
                // A listener failure is only logged, so the presenter is still built even if the
                // container rejects the listener.
                container.setEndCardListener(new EndCardActions(this));
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] setupClickListeners Failed: " + e);
            }
        }

    }

    @SneakyThrows
    public final void loadWebEndCard(AdWebViewHost baseAdView) {
        VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] start loading WebView EndCard");
        if (container == null) throw new Exception("container is null");
        if (adResponse == null) throw new Exception("adResponse is null");
        if (baseAdView == null) throw new Exception("baseAdView is null");
        Companion companion = getCompanion(adResponse);
        if (companion == null) throw new Exception("companion is null");

        // The companion's MRAID and WebView types are cached here because the later click, close
        // and show tracking reads these fields rather than the companion.
        mraidType = companion.getEndCardMraid();
        endCardWebViewType = companion.getEndCardType();

        // 加载WebView
        container.loadWebView(baseAdView, this);

        AdSettings adSettings = AdSettingsHolder.instance;
        boolean isRewarded = adResponse.isRewardAdType();
        // Reward units and interstitials have separate settings, so the delay depends on both the
        // ad type and the unit id. The value is in seconds: a `closeButtonDelay` of 5 shows the
        // button after 5 × 1000 = 5000 ms.
        int showDelay = adSettings.getUnitSettings(isRewarded ? AdType.REWARDED_VIDEO : AdType.INTERSTITIAL, adResponse.getAdUnitId()).closeButtonDelay;

        // 延迟显示关闭按钮
        handler.postDelayed(() -> {
            if (container != null) {
                // Setting this flag is what lets `handleBackPress` start treating back presses as
                // close clicks.
                closeButtonShown = true;
                ((BaseFullscreenContainer) container).showCloseButton();
                TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "close_button_show"));
            }
        }, showDelay * 1000);

        // Pauses the video host that the end card now covers.
        baseAdView.pauseAd();

        try{
            callbackAdShow();
        }catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter]  callbackAdShow Failed: " + e);
            // `callbackAdShow` catches its own errors, so this rethrow only runs on a failure that
            // escapes it.
            throw e;
        }
    }

    @SneakyThrows
    public final void loadNativeEndCard() {
        VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] start loading Native EndCard");
        if (container == null) throw new Exception("container is null");
        if (adResponse == null) throw new Exception("adResponse is null");

        // The native path passes the whole response to the container and has no WebView, so the
        // MRAID and WebView types stay 0.
        container.onAdResponse(adResponse);
        AdSettings adSettings = AdSettingsHolder.instance;
        boolean isRewarded = adResponse.isRewardAdType();
        int showDelay = adSettings.getUnitSettings(isRewarded ? AdType.REWARDED_VIDEO : AdType.INTERSTITIAL, adResponse.getAdUnitId()).closeButtonDelay;

        // Unlike the web path, the delay is given to a `CountdownTask` that is posted at once, not
        // through a single `postDelayed`.
        handler.post(new CountdownTask(this, showDelay));

        callbackAdShow();
    }

    @Override
    public final void onIdle() {
        try {
            long now = System.currentTimeMillis();
            // Taps less than one second after the last accepted one are dropped, for example a tap
            // at 1,000,400 ms after one at 1,000,000 ms. The stamp is only updated on accepted
            // taps, so a steady stream of taps cannot push the window forward.
            if (now - lastClickTime < 1000) return;

            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] onAdsStartClicked");

            lastClickTime = now;

            Companion companion = getCompanion(adResponse);
            if (companion == null) return;

            String clickThroughUrl = companion.getClickThroughUrl();
            // With a known click-through URL the click is reported at once. Without one, the code
            // waits to see whether the page navigates, which `onPageStarted` detects.
            if (!TextUtils.isEmpty(clickThroughUrl)) {
                sendClickEvent("endcard_click", clickThroughUrl);
            } else {
                // Resetting the flag gives each accepted tap its own chance to fire either a
                // `video_click` or an `endcard_click`.
                videoClickFired = false;
                handler.postDelayed(videoClickTimeout, SdkSettings.instance.settings.videoClickDelay);
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] onAdsStartClicked Failed: " + e);
        }
    }

    @Override
    public final void onPageStarted(String url) {
        try {
            // Any page start cancels the pending timeout. If the delay is 500 ms and the page
            // starts after 200 ms, the click is reported as `endcard_click` with the page URL
            // instead of `video_click`.
            handler.removeCallbacks(videoClickTimeout);

            // The timeout already reported this tap, or an earlier page start did, so the click is
            // not sent twice.
            if (videoClickFired) return;

            Companion companion = getCompanion(adResponse);
            // When a click-through URL exists, `onIdle` has already sent the click, so navigation
            // is not counted again.
            if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) return;

            videoClickFired = true;
            sendClickEvent("endcard_click", url);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] callbackAdClick Failed: " + e);
        }
    }

    @Override
    public final void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isCrashed) {
        try {
            super.onRenderProcessGone(detail,isCrashed);
            TrackHelper.trackEndcardShowFailed(getCompanion(adResponse), new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE,"show failed render process gone error"), adContext);
            // A lost render process is tracked as a show failure and then follows the normal close
            // path, which also runs the executor's finish.
            handleCloseClick();
            VallaniaLog.log(CUSTOM,"    >> [EndCardPresenter] handleShowFailed");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [EndCardPresenter] onRenderProcessGone Failed: " + e);
        }
    }

    /**
     * Sends one click in four independent steps: the executor command, the `click_start` event,
     * the host's `adClick` callback and the `endcard_click` event. Each step has its own try
     * block, so a failure in one still lets the later ones run. The `endcard_click` event is sent
     * for every event type, including `video_click`.
     */
    public final void sendClickEvent(String eventType, String clickUrl) {
        if (executor != null) {
            try {
                Activity activity = container != null ? container.getActivity() : null;
                FlowModel flowModel = new FlowModel();
                flowModel.command = eventType;
                flowModel.params.put("view_context", activity);
                flowModel.params.put("config", config);
                // The executor reports the result through `trackClickFinal`, which produces the
                // final `click` event.
                flowModel.callback = this::trackClickFinal;

                // The URL parameter is left out when empty, as with the `null` that the
                // video-click timeout passes.
                if (!TextUtils.isEmpty(clickUrl)) {
                    flowModel.params.put("clickUrl", clickUrl);
                }

                executor.execute(flowModel);
            } catch (Exception ignore) {
            }
        }
        
        String clickThroughUrl = "",finalUrl = "",defaultUrl = "",bundleId = "",landingPageUrl = "",clickNativeSequence = "",clickSpecialSequence = "";
        try{
            AdResponse response = adResponse;
            if (response != null) {
                if (response.getVideoResponse() != null) {
                    clickThroughUrl = adResponse.getVideoResponse().getClickThroughUrl();
                }
                finalUrl = adResponse.getFinalUrl();
                defaultUrl = adResponse.getDefaultUrl();
                bundleId = adResponse.getBundle();
                landingPageUrl = adResponse.getLandingPageUrl();
                clickNativeSequence = adResponse.getClickNativeSequence();
                clickSpecialSequence = adResponse.getClickSpecialSequence();
            }
            // Stamped before the `click_start` event so that `trackClick` can later compute the
            // request duration from this moment.
            clickTime = System.currentTimeMillis();

            TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "click_start")
                    .putParam("click_start_time", clickTime)
                    .putExtra("click_through_url", clickThroughUrl)
                    .putExtra("final_url", finalUrl)
                    .putExtra("default_url", defaultUrl)
                    .putExtra("bundle_id", bundleId)
                    .putExtra("landing_page_url", landingPageUrl)
                    .putExtra("click_native_sequence", clickNativeSequence)
                    .putExtra("click_special_sequence", clickSpecialSequence)
                    .putExtra("click_position",
                            container instanceof EndCardContainer ? "click_end_card_webview" :
                            container instanceof NativeEndCardContainer ? "click_end_card_native_1" :
                            container instanceof EndCardNativeContainer2 ? "click_end_card_native_2" : ""
                    ));
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] trackClickStart Failed: " + e);
        }

        try{
            if (adContext != null) adContext.listener.onEvent("adClick",null);
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] Failed send ad click: " + e);
        }

        try{
            TrackEventData event = new TrackEventData(adContext, "endcard_click");
            // WebView-only fields are added only when the container holds an ad view; native end
            // cards send a bare event.
            if (container.getAdView() != null) {
                event.putParam("web_load_type", AdResponse.getMraidType(mraidType))
                        .putExtra("endcard_webview_type",endCardWebViewType)
                        .putParam("duration",SystemClock.elapsedRealtime() - showTime);
            }
            TrackManager.getInstance().trackEvent(event);
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] handleClick Failed: " + e);
        }
    }

    /**
     * Only two result types are handled: `ApiResult` becomes the full `click` event through
     * `trackClick`, and `ApiResult2` becomes a `track_click` status event. A null response, or any
     * other type, is ignored.
     */
    public final void trackClickFinal(String taskId,Object response){
        try{
            if(response != null){
                if (response instanceof ApiResult){
                    ApiResult result = (ApiResult) response;
                    trackClick(result.redirectStatus, result.clickUrl,result.actionName);
                    return;
                }

                // 处理 ApiResult2 类型
                if (response instanceof ApiResult2) {
                    ApiResult2 result = (ApiResult2) response;
                    boolean status = result.success;
                    String url = result.url;
                    TrackManager.getInstance().trackEvent(new TrackEventData(adContext,"track_click")
                            .putParam("tracking_status", status)
                            .putParam("track_url", url));
                    return;
                }
            }
        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] trackingClickFinal Failed: " + e);
        }
    }


    public final boolean handleBackPress() {
        try {
            // Until the close button has appeared the back press is not consumed, and returning
            // false leaves it to the caller.
            if (!closeButtonShown) return false;
            handleCloseClick();
            return true;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] handleBackPress Failed: " + e);
            return false;
        }
    }

    /**
     * Metrics go first, then the type-2 close command, then WebView teardown, and finally
     * `executor.finish`. The flow-model commands need both an executor and a config, but `finish`
     * needs only the executor.
     */
    public final void handleCloseClick() {
        try{
            // 上报关闭指标
            trackCloseMetrics();

            // 执行关闭流程
            if (endCardType == 2) {
                if (executor != null && config != null) {
                    FlowModel flowModel = new FlowModel();
                    flowModel.command = "endcard2_close";
                    flowModel.params.put("config", config);
                    executor.execute(flowModel);
                }
            }

            // 销毁WebView
            if(container.getAdView() != null){
                if (executor != null && config != null) {
                    FlowModel flowModel = new FlowModel();
                    flowModel.command = "destroy_web_view";
                    flowModel.params.put("config", config);
                    executor.execute(flowModel);
                }
            }

            if (executor != null) {
                executor.finish();
            }

        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] handleCloseClick Failed: " + e);
        }
    }

    /**
     * `duration` is the wall time since `sendClickEvent` stamped `clickTime`. For example, a stamp
     * at 1,000,000 ms and a result at 1,000,350 ms give 350.
     */
    public final void trackClick(int webViewResult, String clickUrl,String clickActionName) {
        AdResponse response = adResponse;
        String clickThroughUrl = "", finalUrl = "", defaultUrl = "", bundleId = "", landingPageUrl = "";
        if (response != null) {
            if (response.getVideoResponse() != null) {
                clickThroughUrl = adResponse.getVideoResponse().getClickThroughUrl();
            }
            finalUrl = adResponse.getFinalUrl();
            defaultUrl = adResponse.getDefaultUrl();
            bundleId = adResponse.getBundle();
            landingPageUrl = adResponse.getLandingPageUrl();
        }

        TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "click")
                .putParam("click_url", clickUrl)
                .putExtra("click_through_url", clickThroughUrl)
                .putExtra("final_url", finalUrl)
                .putExtra("default_url", defaultUrl)
                .putExtra("bundle_id", bundleId)
                .putExtra("landing_page_url", landingPageUrl)
                .putExtra("click_position",
                        container instanceof EndCardContainer ? "click_end_card_webview" :
                        container instanceof NativeEndCardContainer ? "click_end_card_native_1" :
                        container instanceof EndCardNativeContainer2 ? "click_end_card_native_2" : ""
                )
                .putExtra("click_action_name",clickActionName)
                .putExtra("click_url_redirect_status", webViewResult)
                .putParam("duration", System.currentTimeMillis() - clickTime)
        );
    }

    public final void trackCloseMetrics() {
        try {
            boolean isRewarded = false;
            if (adContext != null) {
                // The reward flag is read from the shared context; if it is missing, it counts as
                // not rewarded.
                Boolean rewardObj = (Boolean) adContext.get("reward_available");
                if (rewardObj != null && rewardObj) isRewarded = true;
            }
            TrackEventData event = new TrackEventData(adContext, "close")
                    .putParam("close_type", "button_click")
                    .putParam("is_rewarded", isRewarded);
            TrackEventData endCardEvent = null;
            if(container.getAdView() != null){
                // 上报endcard关闭日志
                String loadType = AdResponse.getMraidType(mraidType);
                endCardEvent = new TrackEventData(adContext, "endcard_close")
                        .putParam("web_load_type", loadType)
                        .putExtra("endcard_webview_type",endCardWebViewType)
                        .putParam("close_type", "button_click")
                        .putParam("duration", SystemClock.elapsedRealtime() - showTime);
            }
            // When the container holds an ad view, `endcard_close` is sent before the general
            // `close` event.
            if(endCardEvent != null)TrackManager.getInstance().trackEvent(endCardEvent);
            TrackManager.getInstance().trackEvent(event);
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [EndCardPresenter] trackCloseMetrics failed: " + e);
        }
    }

    public final void callbackAdShow(){
        try{
            // 发送回调到 ComponentContext
            boolean isShown = false;
            if (adContext != null) {
                // The flag lives in the shared context, not in this object, so `onEndCardShow`
                // reaches the host once per context even if show is reported more than once.
                Boolean isShownObj = (Boolean) adContext.get("isEndcardShown");
                isShown = isShownObj != null && isShownObj;
            }
            if (adContext != null && !isShown) {
                try {
                    adContext.put("endcard_type", endCardType);
                    if(endCardWebViewType > 0)adContext.put("endcard_webview_type", endCardWebViewType);
                    adContext.listener.onEvent("onEndCardShow", null);
                    adContext.put("isEndcardShown", true);
                }catch (Exception e) {
                    VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] Failed send show endcard: " + e);
                }
            }

            String apiCommand = "trackEndCardImpression";
            // Unlike the `onEndCardShow` callback, the impression call and the `showTime` reset
            // below happen on every call to this method.
            TrackingApiProvider.invoke(adContext,apiCommand);
            showTime = SystemClock.elapsedRealtime();
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] callbackAdShow");
            if(container.getAdView() != null){
                // 上报endcard展示日志
                String webLoadType = AdResponse.getMraidType(mraidType);
                TrackManager.getInstance().trackEvent(new TrackEventData(adContext, "web_ad_show")
                        .putParam("web_load_type", webLoadType)
                );
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] callbackAdShow Failed: " + e);
        }
    }

    public final void destroyPresenter() {
        try{
            // A null token removes every pending task on this handler, so the close-button,
            // video-click and countdown tasks cannot run after the container is destroyed.
            handler.removeCallbacksAndMessages(null);
            if (container != null) {
                container.destroy();
            }

        }catch (Exception e){
            VallaniaLog.log(CUSTOM, "    >> [EndCardPresenter] destroy Failed: " + e);
        }
    }

    /**
     * Walks response, then video response, then companion, and returns null at the first missing
     * link instead of throwing.
     */
    public static Companion getCompanion(AdResponse response) {
        if (response == null) return null;
        VideoResponse videoResponse = response.getVideoResponse();
        if (videoResponse == null) return null;
        return videoResponse.getCompanion();
    }
}

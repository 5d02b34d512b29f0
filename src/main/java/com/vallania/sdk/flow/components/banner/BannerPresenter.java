/*
 * Drives one banner or fullscreen web ad container from view setup to teardown. The constructor
 * wires the container callbacks, builds the container views (through the first matching strategy
 * for fullscreen banners, or from a layout for inline banner views) and installs the click
 * listener. startLoading records a visibility metric, sets orientation, starts the WebView and
 * schedules the close button. The WebView then calls back through the BannerPageListener methods,
 * which mostly send tracking events tagged with the MRAID load type. Timestamps, flags and
 * mainHandler are shared between these methods, and destroy cancels all pending handler work.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dravivan.sdk.ad.banner.BannerAd;
import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.banner.BannerPageListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.mraid.utils.Utils;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.util.ComponentErrorHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.BaseBannerContainer;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.helper.AdViewHelper;
import com.vallania.sdk.flow.components.helper.BannerCloseHelper;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.components.video.strategy.AdContainerStrategy;
import com.vallania.sdk.flow.components.video.strategy.BannerVideoStrategy;
import com.vallania.sdk.flow.components.video.strategy.FullscreenBannerStrategy;
import com.vallania.sdk.flow.components.video.strategy.FullscreenVideoStrategy;
import com.vallania.sdk.flow.components.video.strategy.NativeVideoStrategy;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.MainThreadCallback;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackHelper;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.OmsdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Banner广告容器的业务逻辑协调者（Presenter）
 *
 * <p>职责：
 * <ul>
 *     <li>管理 Container 生命周期与自毁</li>
 *     <li>处理 WebView 回调与状态同步</li>
 *     <li>桥接 OMSDK、埋点、跳转控制等横向能力</li>
 * </ul>
 */
public final class BannerPresenter implements BannerPageListener {

    /**
     * The container this presenter drives. startLoading throws if it is null, and most other
     * methods check it before use.
     */
    public final BannerContainer container;
    public final ComponentContext adContext;
    public final AdResponse adResponse;
    /**
     * Receives the choice-click and banner_show requests and is closed on the close path. When it
     * is null, those requests are skipped.
     */
    public final MainThreadCallback executor;
    /**
     * Passed unchanged as the "config" parameter of every ApiRequest this presenter sends.
     */
    public final JSONObject config;

    /**
     * Bound to the main looper, it carries the close-button countdown and whatever
     * BannerCloseHelper posts. destroy clears all of it at once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set from elapsedRealtime in onLoadStart and subtracted in callbackAdLoad and
     * callbackAdShowFailed. If onLoadStart never ran it stays 0, so those durations become the
     * time since boot.
     */
    public long loadStartTime; // 加载开始时间
    /**
     * Holds wall-clock milliseconds from currentTimeMillis, unlike loadStartTime, and is written
     * only by trackClickStart.
     */
    public long clickStartTime;
    /**
     * Set to true only by the countdown runnable in startLoading, not on the BannerCloseHelper
     * path.
     */
    public boolean closeButtonShown = false;// 是否显示了关闭按钮
    /**
     * Filled by startLoading from the app Configuration. callbackAdLoad uses a local variable with
     * the same name and leaves this field unchanged.
     */
    public int orientation;
    /**
     * Latched by MRAID state 4 and cleared when a later state restores the hidden banner. While it
     * is false, states other than 4 are ignored.
     */
    public boolean mraidHidden = false;

    /**
     * The three setup steps run in this order. Only initContainerViews can throw out of the
     * constructor, when no strategy matches or layout setup fails. The callback and listener steps
     * log their errors and continue.
     */
    public BannerPresenter(BannerContainer container,
                           ComponentContext adContext,
                           AdResponse adResponse,
                           MainThreadCallback executor,
                           JSONObject config) {
        this.container = container;
        this.adContext = adContext;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        // 设置 container 回调
        setupContainerCallbacks();
        // 强制策略初始化 Views（layout 创建等）
        initContainerViews(container);
        // 设置可能点击事件
        setupClickListeners();
    }

    /**
     * 开始加载广告内容
     */
    public void startLoading() throws Exception {
        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] start loading");
        // 参数验证
        if (container == null) {
            // Both checks throw before any tracking or view work, so callers must handle the
            // checked Exception.
            throw new Exception("container is null");
        }
        if (adResponse == null) {
            throw new Exception("adResponse is null");
        }
        try {
            // Stays 0 when adContext is null, in which case totalDuration below is the whole
            // elapsedRealtime.
            long lastNonNullLoadStartTime = 0;
            if(null != adContext) {
                // The stored value is unboxed here, so a missing key or a non-Long value throws.
                // The catch then drops only this tracking event, not the load.
                lastNonNullLoadStartTime = (Long) adContext.get("loadStartTime");
            }
            double threshold = AdSettingManager.INSTANCE.getBannerSetting().visibilityThreshold;
            long duration = AdSettingManager.INSTANCE.getBannerSetting().visibilityDuration;
            long currentTime = SystemClock.elapsedRealtime();
            // Both ends use elapsedRealtime. For example, a stored 10000 and a current 12500 give
            // a view_visible duration of 2500 ms.
            long totalDuration = currentTime - lastNonNullLoadStartTime;
            TrackManager.getInstance().track(new TrackEventData(adContext, "view_visible")
                    .putData("duration", totalDuration)
                    .putExtraData("visibility_threshold", threshold)
                    .putExtraData("visibility_duration", duration));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] tracVisibleMetrics Failed: ", e));
        }
        // 应用初始方向设置
        if (container.isFullscreen()) {
            // Fullscreen containers start in the orientation from the ad response. callbackAdLoad
            // may later replace it with an orientation requested by MRAID.
            container.applyOrientation(adResponse.getOrt());
        }
        // 开始加载WebView
        VallaniaLog.logDuration(70);
        Context context = AppContextHolder.getInstance().getContext();
        // Each link in the chain is null-checked. If any link is null, the orientation field keeps
        // its previous value.
        if (null != context && context.getResources() != null && context.getResources().getConfiguration() != null) {
            // 记录初始方向
            orientation = context.getResources().getConfiguration().orientation;
        }
        VallaniaLog.logDuration(71);
        // Passes this presenter as the page listener, so the WebView reports back through the
        // callback methods below.
        container.initAndLoadWebView(adResponse, this);
        if (container instanceof FullscreenBannerContainer) {
            // Only fullscreen banner containers record touch points. The saved coordinates go into
            // adContext for later click handling.
            TouchHelper.setTouchListener(((FullscreenBannerContainer) container).getWebView(), (x, y) -> {
                TouchHelper.saveClickCoordinates(adContext, x, y);
            });
        }
        if (adResponse != null) {
            // The countdown is treated as seconds: 5 posts the close-button runnable 5000 ms
            // later, and 0 runs it on the next main-loop pass.
            long countdown = adResponse.getCountdown();
            // Banner-type responses hand close-button timing to BannerCloseHelper on the shared
            // handler, while other types get the fixed countdown.
            if (adResponse.isBannerAdType()) {
                BannerCloseHelper.applyBannerCloseButton(adContext, container, mainHandler);
            } else {
                // 启动倒计时显示关闭按钮
                mainHandler.postDelayed(() -> {
                    // The runnable is queued on mainHandler, so destroy cancels it if teardown
                    // comes first.
                    if (container != null) {
                        closeButtonShown = true;
                        container.showCloseButton();
                        TrackManager.getInstance()
                                .track(new TrackEventData(adContext, "close_button_show"));
                    }
                }, countdown * 1000);
            }
        }
    }

    public void destroy() {
        // Click records for this response are cleared before any handler or container teardown.
        AdViewHelper.clearClickRecord(adResponse);
        // Removing with a null token drops every pending runnable and message on mainHandler,
        // including the close-button countdown.
        try {
            // 清理所有延迟任务和消息
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] destroy Failed 2: ", e));
        }
        try {
            if (container != null) {
                // The loading view is hidden, then the ad is stopped, then the container is
                // destroyed. A failure in one step skips the steps after it and is only logged.
                AdViewHelper.hideLoadingView(container.getEndcardContainer());
                container.stopAd();
                // 销毁容器
                container.destroy();
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] destroy Failed: ", e));
        }
        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] Destroyed");
    }

    // ========= Banner Container 回调（来自容器意图） =========

    private void setupContainerCallbacks() {
        try {
            // A container may match both checks, and each sets its own callback field with a
            // wrapper around this presenter.
            if (container instanceof BaseBannerContainer) {
                ((BaseBannerContainer) container).callback = new BannerContainerPresenterCallback(this);
            }
            if (container instanceof BaseFullscreenContainer) {
                ((BaseFullscreenContainer) container).callback = new FullscreenContainerCallback(this);
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] setupContainerCallbacks Failed: ", e));
        }
    }

    private void initContainerViews(BannerContainer container) {
        // 强制策略初始化 Views（layout 创建等）
        if (container instanceof FullscreenBannerContainer) {
            // Order matters here: the first strategy whose canHandle accepts the container wins.
            // The three video strategies are therefore tried before the plain fullscreen banner
            // strategy.
            List<AdContainerStrategy> strategies = new ArrayList<>();
            strategies.add(new FullscreenVideoStrategy(adResponse, adContext));
            strategies.add(new BannerVideoStrategy(adResponse, adContext));
            strategies.add(new NativeVideoStrategy(adResponse, adContext));
            strategies.add(new FullscreenBannerStrategy(adResponse));
            AdContainerStrategy foundStrategy = null;
            for (AdContainerStrategy strategy : strategies) {
                if (strategy != null && strategy.canHandle(container)) {
                    foundStrategy = strategy;
                    break;
                }
            }
            // A missing match is fatal and propagates out of the constructor.
            if (foundStrategy == null) {
                throw new IllegalArgumentException("No strategy found for container: " +
                        container.getClass().getSimpleName());
            }

            foundStrategy.initViews(container);
        } else if (container instanceof BannerViewContainer) {
            BannerViewContainer adaptiveContainer = (BannerViewContainer) container;
            // The logo is shown unless the settings for the default ad model's type and placement
            // have displayZm other than 1. A missing model or any settings error leaves it shown.
            boolean showLogo = true;
            try {
                 AdModel defaultAd = (AdModel) adContext.get("default_ad_model");
                 if (defaultAd != null) {
                     String placementId = defaultAd.getAdId();
                     AdType adType = AdType.fromCode(defaultAd.adType);
                     showLogo = AdSettings.INSTANCE.getSetting(adType, placementId).displayZm == 1;
                 }
            } catch (Exception e) {
                // 读取配置失败时默认显示 logo
                showLogo = true;
            }
            BannerContainerInitConfig.Builder builder = new BannerContainerInitConfig.Builder();
            builder.setShowRightTopLogo(showLogo);
            // The render size set here is read back below to choose the close icon size.
            if (this.adResponse != null) {
                builder.setWidth(this.adResponse.getRenderWidth());
                builder.setHeight(this.adResponse.getRenderHeight());
            }
            BannerContainerInitConfig initConfig = builder.build();
            adaptiveContainer.setInitConfig(initConfig);
            try {
                // The root is inflated after setInitConfig, so the close-button sizing below can
                // read the config through getInitConfig.
                adaptiveContainer.inflateRootView(R.layout.zm_banner_view_layout);
                if (adaptiveContainer.getRootView() != null) {
                    adaptiveContainer.showLogo();
                    if (adaptiveContainer.getCloseButton() != null) {
                        // 大尺寸广告使用 large 关闭图标
                        boolean isSmall = true;
                        if (adaptiveContainer.getInitConfig() != null) {
                            BannerContainerInitConfig config = adaptiveContainer.getInitConfig();
                            // Both thresholds must hold. A 300x250 ad gets the large 21dp icon,
                            // while 320x50 or 250x250 keeps the default icon.
                            if (config != null && config.getWidth() >= 300 && config.getHeight() >= 200) {
                                isSmall = false;
                            }
                        }
                        if (!isSmall) {
                            int size = Utils.dpToPx(21);
                            adaptiveContainer.getCloseButton().setLayoutParams(new LinearLayout.LayoutParams(size, size));
                            adaptiveContainer.getCloseButton().setImageResource(R.mipmap.vallania_ad_large_close);
                        }
                    }
                    // The WebView holder and the top-right layout used as the loading view are
                    // looked up by id in the freshly inflated root. The holder is cast to
                    // FrameLayout.
                    adaptiveContainer.setWebViewContainerView((FrameLayout) adaptiveContainer.getRootView().findViewById(R.id.banner_webview_container));
                    adaptiveContainer.setLoadingView(adaptiveContainer.getRootView().findViewById(R.id.banner_top_right_layout));
                    // Visibility is applied again from initConfig after showLogo, so the
                    // settings-derived choice is the final state.
                    View logo = adaptiveContainer.getRightTopLogo();
                    if (logo != null) {
                        // 显式应用一次配置，确保 logo 显示状态正确
                         logo.setVisibility(initConfig.getShowRightTopLogo() ? View.VISIBLE : View.GONE);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerViewContainer] initViews Failed: ", e));
                // The exception is logged and then rethrown, so a failed layout aborts
                // construction.
                throw e;
            }
        }
    }

    private void setupClickListeners() {
        try {
            if (container != null) {
                // The listener receives both the presenter and the container, so click events
                // raised by the container are routed back here.
                container.setListener(new BannerListener(this, container));
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] setupClickListeners Failed: ", e));
        }
    }

    public void onChoiceClick() {
        try {
            if (null != executor) {
                // Sends a "dravivan_choice_click" request carrying config through the executor.
                // Nothing is sent when executor is null.
                ApiRequest click = new ApiRequest();
                click.apiName = "dravivan_choice_click";
                click.params.put("config", config);
                executor.execute(click);
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [VideoPlayPresenter] trackingClick Failed: ", e));
        }
    }

    public void onCloseButtonClick() {
        // Tracked as a non-rewarded button_click close before any teardown, so the event still
        // uses the live adContext.
        TrackManager.getInstance().track(new TrackEventData(adContext, "close")
                .putData("close_type", "button_click")
                .putData("is_rewarded", false));
        // The OM session is ended only for banner-type responses.
        if (this.adResponse != null && adResponse.isBannerAdType()) {
            OmsdkUtils.destroySession(adContext);
        }
        if (container != null) {
            container.closeBanner();
        }
        if (executor != null) {
            // The executor is closed last, after the container has been closed.
            executor.close();
        }
    }

    @Override
    public void onCloseClicked() {
        // Close events from the page take the same path as the close button.
        onCloseButtonClick();
    }

    // ========= 状态流转（来自业务核心或引擎） =========

    public void handleAdFailed(ComponentError error, boolean isShowing, boolean isEndcard) {

        // 上报失败
        try {
            // Errors are reported through ComponentErrorHandler only while the ad is not yet
            // showing. Once the ad is showing, only the fallback step below can act.
            if (!isShowing && error != null) {
                if (adContext != null) {
                    ComponentErrorHandler.handle(adContext, error);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] failedHandler failed, e:", e));
            // If reporting itself throws, the fallback image is not attempted.
            return;
        }

        // Fallback Logic
        try {
            if (container != null) {
                // The fallback image is used only for isFullscreen containers outside the
                // endcard. The return ends handling once the fallback is shown.
                if (container.isFullscreen() &&  !isEndcard) {
                    // The safety event is tracked before the fallback image appears. If reading
                    // the MRAID type throws, the catch logs it and no fallback is shown.
                    String webType = AdResponse.getMraidType(adResponse.getMraid());
                    TrackManager.getInstance().track(new TrackEventData(adContext, "web_native_safety")
                            .putData("web_load_type", webType));
                    container.showFallbackImage();
                    return;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] failedHandler failed, e:", e));
        }
    }

    // ========= WebView 回调 =========

    public void trackClickStart() {
        try {
            // The flow manager hears adClick before the click time is stored. A null adContext
            // throws here, and the catch then skips both steps.
            AdFlowManager flowManager = adContext.componentHolder;
            if (flowManager != null) {
                flowManager.dispatchCallback("adClick", null);
            }
            // This value is stored in clickStartTime and also sent as click_start_time, so both
            // carry the same wall-clock value.
            long currentTime = System.currentTimeMillis();
            clickStartTime = currentTime;
            TrackManager.getInstance().track(new TrackEventData(adContext, "click_start")
                    .putData("click_start_time", currentTime));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] Failed send ad click: ", e));
        }
    }

    @Override
    public void onPageFinished(String url) {
        VallaniaLog.logDuration(74);
        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] onPageFinished ");
        String webType = "";
        if (adResponse != null) {
            // webType stays empty when adResponse is null.
            webType = AdResponse.getMraidType(adResponse.getMraid());
        }
        TrackManager.getInstance().track(new TrackEventData(adContext, "web_page_finished")
                .putData("web_load_type", webType)
                .putData("webview_url", url));
    }

    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowing) {
        VallaniaLog.logDuration(75);
        // RenderProcessGoneDetail.didCrash is only available from API 26, so older devices skip
        // this log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (detail != null) {
                boolean crash = detail.didCrash();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onRenderProcessGone isCrash: " + crash);
            }
        }
        // Failure handling runs with isEndcard false, so a fullscreen container gets the fallback
        // image even if it is already showing.
        handleAdFailed(new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE), isShowing, false);

        String status = "unknown";
        // Status is "crash" when the renderer crashed and "system" when the system ended it. It
        // stays "unknown" below API 26 or without a detail object.
        if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (detail.didCrash()) {
                status = "crash";
            } else {
                status = "system";
            }
        }
        String webType = AdResponse.getMraidType(adResponse.getMraid());
        TrackManager.getInstance().track(new TrackEventData(adContext, "web_render_gone")
                .putData("web_load_type", webType)
                .putData("status", status)
                .putData("ad_is_showing", isShowing));
    }

    @Override
    public void onLoadStart() {
        try {
            // Starts the clock that callbackAdLoad and callbackAdShowFailed measure against.
            loadStartTime = SystemClock.elapsedRealtime();
            String webType = AdResponse.getMraidType(adResponse.getMraid());
            TrackManager.getInstance().track(new TrackEventData(adContext, "web_load_start")
                    .putData("web_load_type", webType)
                    .putData("start_time" , System.currentTimeMillis()));
            // The tracking provider's trackAdLoad runs after the load-start event. An exception in
            // either step is logged, and loadStartTime is already set by then.
            TrackingApiProvider.callTrackingMethod(adContext, "trackAdLoad");
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] onLoadStart Failed: ", e));
        }
    }

    @Override
    public void onCheckedAuto(String url) {
        VallaniaLog.log(AdLogEvent.CUSTOM, StringUtils.concat("    >> [BannerPresenter] onCheckedAuto url: ",
                url));
        String webType = AdResponse.getMraidType(adResponse.getMraid());
        // Each auto-detected URL produces its own web_auto event.
        TrackManager.getInstance().track(new TrackEventData(adContext, "web_auto")
                .putData("web_load_type", webType)
                .putData("auto_url", url));
    }

    @Override
    public void onInvalidMraid() {
        // Reporting of an invalid MRAID payload is delegated to TrackHelper.
        TrackHelper.trackInvalidMraid(adResponse, adContext);
    }

    @Override
    public void onAdsStartClicked() {
        // This event is only logged, with no tracking and no state change.
        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] onAdsStartClicked");
    }

    @Override
    public void onMraidPreSupport() {
        try {
            // The pre-support and post-support hooks pass the same MRAID value to matching
            // TrackHelper methods. Failures are only logged.
            TrackHelper.trackMraidPreSupport(adContext, adResponse, adResponse.getMraid());
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardCompanionComponent]  onMraidPreSupport Failed: ", e));
        }
    }

    @Override
    public void onMraidPostSupport() {
        try {
            TrackHelper.trackMraidPostSupport(adContext, adResponse, adResponse.getMraid());
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardCompanionComponent]  onMraidPostSupport Failed: ", e));
        }
    }

    /**
     * Left empty: failures reach handleAdFailed through callbackAdShowFailed and
     * onRenderProcessGone instead.
     */
    @Override
    public void onAdFailed(ComponentError error) {
    }

    @Override
    public void callbackAdShowFailed(ComponentError error, boolean isShowing) {
        try {
            VallaniaLog.logDuration(76);
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShowFailed error=" +
                error.toString() + ", isShowing=" + isShowing);
            boolean isEndcard = false;
            // An unloaded WebView is handled as a close. The close path runs first, then
            // handleAdFailed runs with isEndcard true, so no fallback image is shown.
            if (error.getErrorCode() == ComponentError.CODE_WEBVIEW_UNLOAD) {
                onCloseButtonClick();
                isEndcard = true;
            }
            // handleAdFailed runs before web_load_failed is tracked. error must be non-null,
            // because error.toString() above would throw and the catch would skip everything.
            handleAdFailed(error, isShowing, isEndcard);
            if (adResponse != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShowFailed ");
                String webType = AdResponse.getMraidType(adResponse.getMraid());
                // web_impression is 1 when the ad was already showing and 0 otherwise. The
                // duration is measured from loadStartTime.
                TrackManager.getInstance().track(new TrackEventData(adContext, "web_load_failed")
                        .putData("web_load_type", webType)
                        .putData("error_msg", error.getMessage())
                        .putData("error_code", error.getErrorCode())
                        .putExtraData("web_impression", isShowing ? 1 : 0)
                        .putData("duration", SystemClock.elapsedRealtime() - loadStartTime));
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] callbackAdShowFailed failed, e:", e));
        }
    }

    @Override
    public void callbackAdLoad() {
        try {
            if (container != null && container.isFullscreen()) {
                // -1 is treated as "no MRAID request", so the orientation applied in startLoading
                // stays.
                int orientation = container.getMraidRequestedOrientation();
                if (orientation != -1) {
                    // Respect MRAID
                    container.applyOrientation(orientation);
                }
            }
            String webType = AdResponse.getMraidType(adResponse.getMraid());
            // The duration counts from onLoadStart. For example, a start at 40000 ms elapsed and a
            // load at 41200 give 1200.
            TrackManager.getInstance().track(new TrackEventData(adContext, "web_load_success")
                    .putData("web_load_type", webType)
                    .putData("duration", SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] callbackAdLoad Failed: ", e));
        }
        VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdLoad");
    }

    @Override
    public void callbackAdShow() {
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShow");
            String webType = "";
            AdResponse response = adResponse;
            if (response != null) {
                webType = AdResponse.getMraidType(response.getMraid());
            }
            // Tracking comes first, then the banner_show request to the executor, then the OMSDK
            // start with the container's WebView.
            TrackManager.getInstance().track(new TrackEventData(adContext, "web_ad_show")
                    .putData("web_load_type", webType));
            if (executor != null) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] callback banner_show!");
                ApiRequest request = new ApiRequest();
                request.apiName = "banner_show";
                request.params.put("config", config);
                executor.execute(request);
            }
            if (container != null) {
                startOmSdk(container.getWebView());
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] callbackAdShow Failed: ", e));
        }
    }

    /**
     * Returns at once without a WebView. Otherwise it stores friendly views in adContext, then
     * asks the OMSDK provider to start an HTML session.
     */
    public void startOmSdk(WebView webView) {
        if (webView == null) {
            return;
        }
        try {
            if (adContext != null && container != null) {
                if (container instanceof BannerViewContainer) {
                    // Inline banner views register the loading layout and the close-reason view as
                    // friendly views under "omFriendlyViews".
                    List<View> extraFriendlyViews = new ArrayList<>();
                    // 获取横幅容器的关闭按钮
                    View loadingView = ((BannerViewContainer) container).getLoadingView();
                    if (loadingView != null) {
                        // 标记为交互元素
                        loadingView.setTag("closeView");
                        extraFriendlyViews.add(loadingView);
                    }
                    View reasonView = ((BannerViewContainer) container).getCloseReasonView();
                    if (reasonView != null) {
                        extraFriendlyViews.add(reasonView);
                    }
                    // 列表为空时不写入上下文
                    if (!extraFriendlyViews.isEmpty()) {
                        adContext.put("omFriendlyViews", extraFriendlyViews);
                    }
                } else {
                    // Other containers store their close and brand views under separate keys, even
                    // when those views are null.
                    ImageView closeView = container.getCloseButton();
                    View brandView = container.getBrandView();
                    adContext.put("closeView", closeView);
                    adContext.put("brandView", brandView);
                }
            }

            // 获取 OMSDK API Provider
            if (adContext != null) {
                OMSDKApiProvider apiProvider = (OMSDKApiProvider) adContext.get("om_sdk");
                if (apiProvider != null) {
                    // Runs only when an OMSDKApiProvider is stored under "om_sdk". Every exception
                    // in this method is swallowed, so an OMSDK failure never stops callbackAdShow.
                    apiProvider.execute(
                            "start_html",
                            webView,
                            null,
                            adContext,
                            true,
                            null
                    );
                }
            }
        } catch (Exception e) {
            // 静默处理未预期异常
        }
    }

    @Override
    public void callbackAdClick(String clickUrl) {
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdClick url=: " + clickUrl);
            AdResponse response = adResponse;
            if (response != null) {
                // The BannerClickHandler carries this presenter and the click URL. The catch
                // covers Throwable, including a null container at this call.
                AdViewHelper.handleAdClick(response, container.getEndcardContainer(), new BannerClickHandler(this, clickUrl));
            }
        } catch (Throwable e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, LogFormatter.format("    >> [BannerPresenter] callbackAdClick Failed: ", e));
        }
    }

    @Override
    public void onWebViewReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
        try {
            // The default-locale format is used only for the log line; the tracked fields below
            // are sent as raw values.
            String format = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, failingUrl);
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedError msg: " + format);
            String webType = "";
            AdResponse response = adResponse;
            if (response != null) {
                webType = AdResponse.getMraidType(response.getMraid());
            }
            TrackManager.getInstance().track(new TrackEventData(adContext, "webview_received_error")
                    .putData("is_main_frame", isMainFrame)
                    .putData("error_code", errorCode)
                    .putData("describe", description)
                    .putData("webview_url", failingUrl)
                    .putData("web_load_type", webType));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] onWebViewReceivedError Failed: ", e));
        }
    }

    @Override
    public void onWebViewReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
        try {
            String format = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, failingUrl);
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedHttpError msg: " + format);
            String webType = "";
            AdResponse response = adResponse;
            if (response != null) {
                webType = AdResponse.getMraidType(response.getMraid());
            }
            // HTTP errors carry the same fields as webview_received_error but under a separate
            // event name.
            TrackManager.getInstance().track(new TrackEventData(adContext, "webview_received_http_error")
                    .putData("is_main_frame", isMainFrame)
                    .putData("error_code", errorCode)
                    .putData("describe", description)
                    .putData("webview_url", failingUrl)
                    .putData("web_load_type", webType));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] onWebViewReceivedHttpError Failed: ", e));
        }
    }

    @Override
    public void onWebViewReceivedSSLError(int primaryError, String certificate, String url) {
        try {
            String format = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s", primaryError, certificate, url);
            VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedSSLError msg: " + format);
            String webType = "";
            AdResponse response = adResponse;
            if (response != null) {
                webType = AdResponse.getMraidType(response.getMraid());
            }
            // SSL errors have no main-frame flag. The certificate string is sent as describe and
            // primaryError as error_code.
            TrackManager.getInstance().track(new TrackEventData(adContext, "webview_received_ssl_error")
                    .putData("error_code", primaryError)
                    .putData("describe", certificate)
                    .putData("webview_url", url)
                    .putData("web_load_type", webType));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] onWebViewReceivedSSLError Failed: ", e));
        }
    }

    @Override
    public void onMraidStateChanged(int state) {
        // Hide logic for Banner MRAID Expand
        try {
            // State 4 latches mraidHidden, and any later state matters only while the latch is
            // set.
            if (state == 4) {
                mraidHidden = true;
            }
            
            if (!mraidHidden) return;
            if (!(container instanceof BannerViewContainer)) return;
            View rootView = ((BannerViewContainer) container).getRootView();
            if (rootView == null) return;

            View bannerView = null;
            View current = rootView;
            // Climbs at most six ancestors looking for a BannerAd. It stops early at a parent that
            // is not a ViewGroup, including null.
            int depth = 0;
            try {
                while (depth < 6) {
                    ViewParent parent = current.getParent();
                    if (parent instanceof BannerAd) {
                        bannerView = (BannerAd) parent;
                        break;
                    }
                    if (parent instanceof ViewGroup) {
                        current = (View) parent;
                        depth++;
                        continue;
                    }
                    break;
                }
            } catch (Exception e) {
                VallaniaLog.log(AdLogEvent.CUSTOM, "    >> [BannerPresenter] findParentBannerAd Failed: " + e);
                bannerView = null;
            }
            
            // Without a BannerAd ancestor nothing changes, and mraidHidden stays set for the next
            // state change.
            if (bannerView == null) return;
            
            // For example, state 4 hides the BannerAd. A later state such as 2 shows it again if
            // it is still GONE and clears the flag, so further states return early.
            if (state == 4) {
                bannerView.setVisibility(View.GONE);
            } else {
                if (bannerView.getVisibility() == View.GONE) {
                    bannerView.setVisibility(View.VISIBLE);
                }
                mraidHidden = false;
            }
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerPresenter] onMraidStateChanged Failed: ", e));
        }
    }
}

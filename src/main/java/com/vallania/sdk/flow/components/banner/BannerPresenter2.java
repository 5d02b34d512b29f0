/*
 * Runs a web-rendered ad, either MRAID or plain HTML, inside a banner or fullscreen host. The
 * constructor prepares the host's views and routes taps on its control views to onClick.
 * startLoading then records a visibility metric, builds the ad's web view, loads the template URL
 * and schedules the close button. The web view reports back through the AdWebViewListener
 * callbacks, which become tracking events, flow-executor commands ("banner_show",
 * "template_click") and failure handling that can show a fallback image. adView, loadStartTime and
 * the main-thread handler are shared across these steps, and destroy clears pending handler work
 * before tearing down the web view and the host.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogMessages;
import com.vallania.sdk.base.common.AdFormat;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.Strings;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.HtmlBannerView;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.setting.AdUnitSettings;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.Settings;
import com.vallania.sdk.base.common.util.FailureReporter;
import com.vallania.sdk.base.common.view.BaseAdView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.AdEventListener;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.api.TrackingApiProvider;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.helper.CloseButtonHelper;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.executor.FlowExecutor;
import com.vallania.sdk.flow.model.CommandModel;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.mobileads.adflow.AdModel;
import com.vallania.sdk.track.CloseTracking;
import com.vallania.sdk.track.EventTracker;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.utils.BannerUtils;

import java.util.Locale;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Acts as the web ad view's listener, so load, show, click and error callbacks land here. Also
 * handles clicks on the host's close, reason, logo and icon views.
 */
public final class BannerPresenter2 implements AdWebViewListener, View.OnClickListener {
    public final BannerHost container;
    public final ComponentContext context;
    public final AdResponse adResponse;
    public final FlowExecutor executor;
    public final JSONObject config;
    /**
     * Set in startLoading to either the MraidAdView or the HtmlBannerView. It stays null until
     * then, which is why callbackAdShow, callbackAdLoad and destroy check it before use.
     */
    public BaseAdView adView;
    public boolean destroyed = false;
    /**
     * Holds the elapsedRealtime value captured in onLoadStart. The success and failure durations
     * subtract it. If onLoadStart has not run, it is still 0 and the reported duration is the raw
     * elapsedRealtime value.
     */
    public long loadStartTime;
    /**
     * Bound to the main looper so the delayed close-button runnable touches views on the UI
     * thread. destroy removes every callback on it by passing a null token.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled in startLoading from the application context's current configuration.
     */
    public int orientation;
    /**
     * Becomes true once the countdown runnable in startLoading has shown the close view for
     * non-banner ad types.
     */
    public boolean closeButtonShown = false;

    public BannerPresenter2(
            final BannerHost container,
            ComponentContext context,
            AdResponse adResponse,
            FlowExecutor executor, JSONObject config
    ) {
        this.container = container;
        this.context = context;
        this.adResponse = adResponse;
        this.executor = executor;
        this.config = config;
        // Fullscreen hosts initialise without a config. A BannerContainer gets a config whose
        // close-button flag comes from the ad unit settings.
        if (container instanceof FullscreenBannerContainer) {
            FullscreenBannerContainer mContainer = ((FullscreenBannerContainer)container);
            mContainer.initViews();
        } else if (container instanceof BannerContainer) {
            // Starts as true and changes only when the setting is read successfully. Only
            // closeButtonSwitch == 1 keeps it on; for example, a value of 0 turns it off.
            boolean showCloseButton = true;
            try {
                // A missing key gives null and keeps the default. A value of another type throws
                // ClassCastException, which the catch below also turns into the default.
                AdModel aduExportEx = (AdModel) context.getValue("default_ad_model");
                if (aduExportEx != null) {
                    String adUnitId = aduExportEx.getAdUnitId();
                    AdFormat format = AdFormat.of(aduExportEx.adType);
                    showCloseButton = AdUnitSettings.INSTANCE.getUnitSetting(format, adUnitId).closeButtonSwitch == 1;
                }
            } catch (Exception e) {
                // keep the default when the setting cannot be read
            }
            final BannerContainerInitConfig bannerConfig = new BannerContainerInitConfig.Builder().showCloseButton(showCloseButton).build();
            ((BannerContainer) container).initViews(bannerConfig);
        }
        // Runs after initViews. registerControlView returns early when the banner's rootView is
        // null, so the host must have built its views for any click wiring to happen.
        registerControlView(container);
    }

    /**
     * For a BannerContainer, binds this presenter to each control view that is non-null. A
     * fullscreen host is handed to bindInterstitialClick instead. A null container, or a banner
     * without a rootView, gets no listeners.
     */
    private void registerControlView(BannerHost container) {
        if (container == null) {
            return;
        }
        try {
            if (container instanceof BannerContainer) {
                if (((BannerContainer) container).rootView == null) {
                    return;
                }
                // This inner try logs its own message, so a failure while binding views stays
                // separate from the outer registerControlView failure log.
                try {
                    BannerContainer mContainer = (BannerContainer)container;
                    if (mContainer.closeView != null) {
                        mContainer.closeView.setOnClickListener(this);
                    }
                    if (mContainer.notInterestedText != null) {
                        mContainer.notInterestedText.setOnClickListener(this);
                    }
                    if (mContainer.logoView != null) {
                        mContainer.logoView.setOnClickListener(this);
                    }
                    if (mContainer.closeReasonView != null) {
                        mContainer.closeReasonView.setOnClickListener(this);
                    }
                    if (mContainer.closeReasonBackView != null) {
                        mContainer.closeReasonBackView.setOnClickListener(this);
                    }
                } catch (Exception ignore) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " bannerPresenter init banner click failed");
                }
            }
            if (container instanceof FullscreenBannerContainer) {
                bindInterstitialClick();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [TemplatePlayComponent] registerControlView Failed: ", e));
        }
    }

    /**
     * Returns at once for non-fullscreen hosts. The close view is checked through the field but
     * bound through getCloseView() cast to View, and the close image is bound separately when
     * present.
     */
    public final void bindInterstitialClick(){
        try {
            if (!(container instanceof FullscreenBannerContainer)) {
                return;
            }
            if (((FullscreenBannerContainer) container).closeView != null) {
                ((View) container.getCloseView()).setOnClickListener(this);
            }
            if (((FullscreenBannerContainer) container).closeImage != null) {
                ((FullscreenBannerContainer) container).closeImage.setOnClickListener(this);
            }
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " bannerPresenter init interstitial-banner click failed");
        }
    }

    /**
     * Sends a "dravivan_choice_click" command carrying this presenter's config to the flow
     * executor. It is reached from taps on the top-right logo and on the ad icon, and does nothing
     * when there is no executor.
     */
    public final void trackChoiceClick() {
        try {
            FlowExecutor executor = this.executor;
            if (executor != null) {
                CommandModel commandModel = new CommandModel();
                commandModel.action = "dravivan_choice_click";
                commandModel.params.put("config", this.config);
                executor.execute(commandModel);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [VideoPlayPresenter] trackingClick Failed: ", e));
        }
    }

    /**
     * The steps run in a fixed order: track a "close" event with close_type "button_click", notify
     * BannerUtils for banner ad types, close the host, then finish the executor. It is reached
     * from the not-interested text, the ad_close view, and callbackAdShowFailed for
     * CODE_WEBVIEW_UNLOAD.
     */
    public final void closeAd() {
        EventTracker.getInstance()
                .track(
                        new TrackEvent(context, "close")
                                .put("close_type", "button_click")
                                .put("is_rewarded", false));
        if (this.adResponse!=null && this.adResponse.isBannerAdType()){
            BannerUtils.onBannerClosed(context);
        }
        if (container != null) {
            container.closeBanner();
        }
        FlowExecutor executor = this.executor;
        if (executor != null) {
            this.executor.finish();
        }
    }


    /**
     * Notifies the context's listener with "adClick" before tracking "click_start" with the
     * wall-clock time. Exceptions are logged, not rethrown, so callbackAdClick still goes on to
     * its command.
     */
    public final void trackAdClick() {
        try {
            AdEventListener listener = this.context.listener;
            if (listener != null) {
                listener.onEvent("adClick", null);
            }
            EventTracker.getInstance()
                    .track(
                            new TrackEvent(context, "click_start").put("click_start_time", System.currentTimeMillis()));
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] Failed send ad click: ", ignored));
        }
    }

    /**
     * Chooses the action by view id. banner_close does not close the ad: it tracks
     * "banner_first_close" and shows the close-reason view, so closing takes a second tap on the
     * not-interested text. ad_close closes directly.
     */
    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.banner_close) {
                try {
                    EventTracker.getInstance()
                            .track((new TrackEvent(adResponse, context, "banner_first_close")));
                } catch (Exception e) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerVideoComponent] trackBannerContainerCreateSuccess Failed: " + e);
                }
                if (container != null) {
                    container.showCloseReasonView();
                }
                return;
            }
            if (id == R.id.tv_close_not_interested) {
                closeAd();
                return;
            }
            // The back control hides both closedView and closeReasonView, which returns the banner
            // to its normal state without closing it.
            if (id == R.id.iv_close_reason_back) {
                if (container instanceof BannerContainer) {
                    if (((BannerContainer) container).closedView != null) {
                        ((BannerContainer) container).closedView.setVisibility(View.GONE);
                    }
                    if (((BannerContainer) container).closeReasonView != null) {
                        ((BannerContainer) container).closeReasonView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            if (id == R.id.banner_right_top_logo) {
                trackChoiceClick();
                return;
            }

            if (id == R.id.ad_close) {
                closeAd();
                return;
            }

            // The ad icon triggers the same choice-click command as the top-right logo.
            if (id == R.id.ed_ad_icon) {
                trackChoiceClick();
            }
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [VideoPlayPresenter] onViewClick Failed: ", ignored));
        }
    }

    /**
     * The Lombok annotation lets the checked Exception rethrown from the web-view setup escape
     * without a throws clause. Callers therefore see setup failures, including a null application
     * context.
     */
    @SneakyThrows
    public final void startLoading() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] start loading");
        // This local shadows the field and is read from the context key "loadStartTime". Unboxing
        // a null value throws, which the catch absorbs, so the view_visible event is then skipped.
        // For example, a stored 1000 with elapsedRealtime at 1500 reports a duration of 500.
        long loadStartTime = 0;
        try {
            ComponentContext context = this.context;
            if (context != null) {
                loadStartTime = (long)context.getValue("loadStartTime");
            }
            SettingManager appConfig = Settings.manager;
            double visibilityThreshold = appConfig.getSettings().visibilityThreshold;
            long visibilityDuration = appConfig.getSettings().visibilityDuration;

            EventTracker.getInstance().track(
                    new TrackEvent(context, "view_visible")
                            .put("duration", SystemClock.elapsedRealtime() - loadStartTime)
                            .putExtra("visibility_threshold", visibilityThreshold)
                            .putExtra("visibility_duration", visibilityDuration));
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [VideoPlayPresenter] tracVisibleMetrics Failed: ", ignored));
        }
        // A fullscreen HTML ad takes its orientation from the response. An MRAID ad instead gets
        // the orientation its view requests, once that view exists.
        if (container != null && container.isFullscreen()) {
            if (!adResponse.isMraid()) {
                container.setOrientation(adResponse.getOrt());
            }
        }
        VallaniaLog.logDuration(70);
        Context context = AppContextHolder.getInstance().getContext();
        if (context != null && context.getResources() != null && context.getResources().getConfiguration()!=null) {
            orientation = context.getResources().getConfiguration().orientation;
        }
        VallaniaLog.logDuration(71);
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " interstitial banner isMraid="+adResponse.isMraid());
            // The ad view is built on the application context, not on the host's context. A null
            // application context is turned into an exception below.
            Context context1 = AppContextHolder.getInstance().getContext();
            if (context1 != null) {
                if (adResponse.isMraid()) {
                    boolean isInterstitial = adResponse.isInterstitialType();
                    // The listener is set before prepare and loadUrl so that early load callbacks
                    // already reach this presenter. The MRAID view is added to the host's content
                    // layout before its URL loads.
                    MraidAdView mraidAdView = new MraidAdView(context1, adResponse, isInterstitial,false);
                    mraidAdView.setAdWebViewListener(this);
                    mraidAdView.prepare();
                    ((ViewGroup) container.getContentLayout()).addView(mraidAdView.getAdView());
                    mraidAdView.loadUrl(adResponse.getTemplateUrl());
                    adView = mraidAdView;
                    if (container.isFullscreen()) {
                        container.setOrientation(mraidAdView.getRequestedOrientation());
                    }
                    VallaniaLog.logDuration(72);
                } else {
                    // HtmlBannerView receives the content layout directly, so no addView is done
                    // on this path. Its listener is assigned before loadUrl.
                    HtmlBannerView bannerView = new HtmlBannerView(container.getContentLayout(), adResponse, false);
                    adView = bannerView;
                    bannerView.webViewListener = this;
                    bannerView.loadUrl(adResponse.getTemplateUrl());
                    VallaniaLog.logDuration(73);
                }
            } else {
                throw new Exception("context is null");
            }
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] initWebView Failed: ", ignored));
            // Rethrowing ends startLoading here, so no close button is scheduled when the web view
            // could not be created.
            throw ignored;
        }

        if (adResponse != null) {
            final long delayTime = adResponse.getCountdown();
            // Banner ad types hand close-button timing to CloseButtonHelper. Other types show the
            // close view after getCountdown() seconds; for example, a countdown of 5 posts a 5000
            // ms delay and a countdown of 0 runs on the next message-loop pass.
            if (adResponse.isBannerAdType()){
                CloseButtonHelper.schedule(this.context, container, handler);
            }else{
                handler.postDelayed(() -> {
                    if (container != null) {
                        closeButtonShown = true;
                        container.showCloseView();
                        EventTracker.getInstance()
                                .track((new TrackEvent(this.context, "close_button_show")));
                    }
                }, delayTime * 1000);
            }
        }
    }

    @Override
    public void onPageFinished(String url) {
        VallaniaLog.logDuration(74);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onPageFinished ");

        // adResponse is null-checked here, so the load type falls back to "html" when there is no
        // response.
        EventTracker.getInstance().track(
                (new TrackEvent(context, "web_page_finished"))
                        .put("web_load_type", adResponse!=null && adResponse.isMraid() ? "mraid" : "html")
                        .put("webview_url", url));
    }

    @Override
    public void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowing) {
        VallaniaLog.logDuration(75);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onRenderProcessGone isCrash: " + detail.didCrash());
        }
        // A render-process loss goes through handleFailure with fallback allowed. It is reported
        // to FailureReporter only when the ad was not yet showing.
        handleFailure(
                new ComponentError(ComponentError.CODE_RENDER_PROCESS_GONE), isShowing, false);
        // The status is "crash" or "system" only on API 26 and above with a non-null detail.
        // Otherwise it stays "unknown".
        String status = "unknown";
        if (detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            status = detail.didCrash() ? "crash" : "system";
        }
        EventTracker.getInstance().track(
                (new TrackEvent(context, "web_render_gone"))
                        .put("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                        .put("status", status)
                        .put("ad_is_showing", isShowing));
    }

    /**
     * The web error callbacks only log and track. They do not call handleFailure, so they neither
     * report a failure nor show a fallback image.
     */
    @Override
    public void onWebViewReceivedError(boolean isMainFrame, String description, String url, int errorCode) {
        String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, url);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedError msg: " + msg);
        EventTracker.getInstance().track(
                new TrackEvent(context, "webview_received_error")
                        .put("is_main_frame", isMainFrame)
                        .put("error_code", errorCode)
                        .put("describe", description)
                        .put("webview_url", url));
    }

    @Override
    public void onWebViewReceivedHttpError(boolean isMainFrame, String description, String url, int errorCode) {
        String msg = String.format(Locale.getDefault(), "isMainFrame:%b, errorCode:%d, desc:%s, url:%s", isMainFrame, errorCode, description, url);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedHttpError msg: " + msg);
        EventTracker.getInstance().track(
                new TrackEvent(context, "webview_received_http_error")
                        .put("is_main_frame", isMainFrame)
                        .put("error_code", errorCode)
                        .put("describe", description)
                        .put("webview_url", url));
    }

    @Override
    public void onWebViewReceivedSSLError(int primaryErrorNum, String certificate, String url) {
        // The SSL primary error number is tracked as error_code and the certificate text as
        // describe, matching the keys the other error events use.
        String msg = String.format(Locale.getDefault(), "primaryError:%d, certificate:%s, url:%s", primaryErrorNum, certificate, url);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onWebViewReceivedSSLError msg: " + msg);
        EventTracker.getInstance().track(
                new TrackEvent(context, "webview_received_ssl_error")
                        .put("error_code", primaryErrorNum)
                        .put("describe", certificate)
                        .put("webview_url", url));
    }

    @Override
    public void onLoadStart() {
        try {
            // Sets the baseline that callbackAdLoad and callbackAdShowFailed subtract from for
            // their durations. It also invokes "trackAdLoad" through TrackingApiProvider.
            loadStartTime = SystemClock.elapsedRealtime();
            EventTracker.getInstance()
                    .track(
                            new TrackEvent(context, "web_load_start")
                                    .put("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                                    .put("start_time", System.currentTimeMillis()));
            TrackingApiProvider.invoke(context, "trackAdLoad");
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] onLoadStart Failed: ", ignored));
        }
    }

    @Override
    public void onCheckedAuto(String url) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, Strings.join("    >> [BannerPresenter] onCheckedAuto url: ", url));
        EventTracker.getInstance().track(
                (new TrackEvent(context, "web_auto"))
                        .put("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                        .put("auto_url", url));
    }

    @Override
    public void onLoadFailed(ComponentError error) {
    }

    @Override
    public void onAdsStartClicked() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] onAdsStartClicked");
    }

    /**
     * Reports the error only when the ad is not yet showing and the error is non-null. If
     * reporting throws, the method returns before the fallback step. The fallback image is shown,
     * and tracked as "web_native_safety", only when the host enables fallback and ignoreFallback
     * is false.
     */
    public final void handleFailure(ComponentError error, boolean isShowing, boolean ignoreFallback) {
        try {
            if (!isShowing && (error != null)) {
                if (context != null) {
                    FailureReporter.report(context, error);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] failedHandler failed, e:", e));
            return;
        }

        try {
            if (container != null && container.isFallbackEnabled() && !ignoreFallback) {
                EventTracker.getInstance().track(
                        (new TrackEvent(context, "web_native_safety")).put("web_load_type", adResponse.isMraid() ? "mraid" : "html"));
                container.showFallbackImage();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] failedHandler failed, e:", e));
        }

    }

    /**
     * For a fullscreen MRAID ad, reapplies the orientation the view now requests, since it can
     * differ from the one set in startLoading. It then tracks "web_load_success" with the time
     * since onLoadStart.
     */
    @Override
    public void callbackAdLoad() {
        try {
            if (adView != null && adView instanceof MraidAdView) {
                MraidAdView mraidAdView = (MraidAdView) adView;
                if (container != null && container.isFullscreen() ) {
                    container.setOrientation(mraidAdView.getRequestedOrientation());
                }
            }
            EventTracker.getInstance()
                    .track(
                            new TrackEvent(context, "web_load_success")
                                    .put("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                                    .put("duration", SystemClock.elapsedRealtime() - loadStartTime));
        } catch (Exception ignored) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] callbackAdLoad Failed: ", ignored));
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdLoad");
    }

    @Override
    public void callbackAdShowFailed(ComponentError error, boolean isShowing) {
        try {
            VallaniaLog.logDuration(76);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShowFailed error=" + error.toString() + ", isShowing=" + isShowing);
            // CODE_WEBVIEW_UNLOAD closes the ad first and passes true to suppress the fallback
            // image. Every other code leaves fallback enabled. A null error throws at the log line
            // above and is caught below.
            final boolean skipFallback = error.getErrorCode() == ComponentError.CODE_WEBVIEW_UNLOAD;
            if (skipFallback) {
                closeAd();
            }
            handleFailure(error, isShowing, skipFallback);
            if (adResponse != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShowFailed templateUrl=" + adResponse.getTemplateUrl());
                EventTracker.getInstance().track(
                        (new TrackEvent(context, "web_load_failed"))
                                .put("web_load_type", adResponse.isMraid() ? "mraid" : "html")
                                .putExtra("web_impression", isShowing ? 1 : 0)
                                .put("duration", SystemClock.elapsedRealtime() - loadStartTime));
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] callbackAdShowFailed failed, e:", e));
        }

    }

    /**
     * Tracks "web_ad_show", sends a "banner_show" command to the executor, notifies the listener
     * with "onAdShow", then starts an OM SDK "start_html" session on the ad's WebView.
     */
    @Override
    public void callbackAdShow() {
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callbackAdShow");
            EventTracker.getInstance().track(
                    new TrackEvent(context, "web_ad_show")
            );
            FlowExecutor executor = this.executor;
            if (executor != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] callback banner_show!");
                CommandModel commandModel = new CommandModel();
                commandModel.action = "banner_show";
                commandModel.params.put("config", this.config);
                executor.execute(commandModel);
            }
            ComponentContext context = this.context;
            if (context != null) {
                AdEventListener listener = context.listener;
                if (listener != null) {
                    listener.onEvent("onAdShow", null);
                }
            }

            BaseAdView adView = this.adView;
            if (adView != null) {
                WebView webView = adView.getWebView();
                if (webView != null && this.context != null) {
                    try {
                        // The OM SDK provider comes from the context key "om_sdk". Its own try
                        // keeps a missing or failing provider out of the outer failure log.
                        OMSDKApiProvider omSDKApiProvider = (OMSDKApiProvider) this.context.getValue("om_sdk");
                        if (omSDKApiProvider != null) {
                            omSDKApiProvider.invoke("start_html", webView, null, this.context, true, null);
                        }
                    } catch (Exception ignored) {
                        // OM SDK session start is optional
                    }
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] callbackAdShow Failed: ", e));
        }
    }

    @Override
    public void callbackAdClick(String clickUrl) {
        try {
            trackAdClick();
            FlowExecutor executor = this.executor;
            if (executor != null) {
                CommandModel commandModel = new CommandModel();
                commandModel.action = "template_click";
                commandModel.params.put("config", this.config);
                commandModel.params.put("clickUrl", clickUrl);

                commandModel.callback  = new TemplateClickCallback(this);
                executor.execute(commandModel);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] callbackAdClick Failed: ", e));
        }
    }

    @Override
    public void onClosed() {
        // Hands the response and context to CloseTracking when the web ad view reports that it
        // closed.
        CloseTracking.report(adResponse, context);
    }

    /**
     * Clears the handler first so a pending close-button runnable cannot run against a torn-down
     * host. The WebView is removed from its parent before destroy() is called, and then the host
     * is detached. The separate try blocks let teardown continue even if the handler step fails.
     */
    public final void destroy() {
        try {
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] destroy Failed 2: ", e));
        }
        try {
            if (adView != null) {
                WebView webView = adView.getWebView();
                if (webView != null) {
                    if (webView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.destroy();
                }
            }
            if (container != null) {
                container.detachView();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessages.join("    >> [BannerPresenter] destroy Failed 3: ", e));
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerPresenter] Destroyed");
    }
}

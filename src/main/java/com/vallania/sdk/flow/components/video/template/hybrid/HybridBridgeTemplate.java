/*
 * Shows a hybrid HTML template in a WebView over the video ad container and falls back to a
 * default template when it cannot load. bindTemplateFields builds the page from a locally cached
 * template file and installs a JavaScript bridge named "ZMATHybridBridge". It also creates a
 * readiness guard whose timeout and failures go to reportError, and binds a layout controller
 * whose frame changes are forwarded to the page. reportError records the fallback, releases the
 * bridge and tells the container which default template to use. When the init config's muted flag
 * (autoRelease) is set, the WebView outlives release and is removed by a task stored in the
 * component context; otherwise release removes it directly.
 */
package com.vallania.sdk.flow.components.video.template.hybrid;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.flow.api.OMSDKApiProvider;
import com.vallania.sdk.flow.components.AdActivity;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.helper.TouchHelper;
import com.vallania.sdk.flow.components.video.VideoContainerHolder;
import com.vallania.sdk.flow.components.video.VideoEventHandler;
import com.vallania.sdk.flow.components.video.VideoPlayPresenter;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HandlerRegistry;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.VideoHybridBridge;
import com.vallania.sdk.flow.components.video.template.hybrid.bridge.HybridJsBridge;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.File;
import java.util.Map;

public final class HybridBridgeTemplate extends BaseTemplateLayer implements BridgeAttachable {

    public FrameLayout adContainer;
    public VideoEventHandler videoPresenter;
    public HybridTemplate hybridTemplate;
    public TemplateStyle style;
    public int templateType;
    public String templateUrl;
    public String baseUrl;
    public AdType options;
    /**
     * Copied from initConfig.muted. When true, the WebView is kept past release, a delayed release
     * task is registered, and OM SDK tracking is started.
     */
    public boolean autoRelease;
    /**
     * Read by the tracking, OM SDK and release-task paths; each of them returns early or skips its
     * work while this is null.
     */
    public ComponentContext context;
    public AdWebView webView;
    public HybridJsBridge bridge;
    public HandlerRegistry bridgeHelper;
    /**
     * Supplies the AdResponse used for tracking and error reports; while it is null those reports
     * carry a null response.
     */
    public VideoHybridBridge bridgeBinding;
    public HybridPageLoader webViewBuilder;
    public HybridHost jsDispatcher;
    public HybridLayoutController viewabilityTracker;
    /**
     * Readiness guard built with the load timeout; its fallback calls reportError.
     */
    public HybridReadinessGuard autoCloseTimer;
    public HybridRenderListener renderErrorHandler;
    public HybridPageListener pageHandler;

    @Override
    public final int getLayoutResId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_hybrid_template_landscape
                : R.layout.layout_zm_hybrid_template;
    }

    @Override
    public final boolean isSpecialLayer() {
        return true;
    }

    @Override
    public final void init(ViewGroup rootView, BaseFullscreenContainer.ContainerCallback callback, FullscreenContainerInitConfig initConfig) {
        // templateUrl holds the ad data JSON and baseUrl the ad unit id; both are passed to the
        // page loader.
        this.hybridTemplate = initConfig.hybridTemplate;
        this.style = initConfig.ctaStyle;
        this.templateType = initConfig.templateId;
        this.templateUrl = initConfig.hybridAdDataJson;
        this.baseUrl = initConfig.adUnitId;
        this.options = initConfig.adType;
        super.init(rootView, callback, initConfig);
    }

    @Override
    public final void onVideoEvent(VideoEventHandler videoEvent) {
        this.videoPresenter = videoEvent;
        // Forwards the handler to an existing binding so that it and the companion-click path use
        // the same handler.
        if (bridgeBinding != null) {
            bridgeBinding.interactionListener = videoEvent;
        }
    }

    @Override
    public final void attachTo(ViewGroup parent) {
        // Only a FrameLayout parent is kept; any other parent leaves adContainer unchanged.
        if (parent instanceof FrameLayout) {
            this.adContainer = (FrameLayout) parent;
        }
    }

    @Override
    public final void bindTemplateFields(View contentView, FullscreenContainerInitConfig initConfig) {
        autoRelease = initConfig.muted;
        // Load timeout in seconds from the template config. It defaults to 3 when there is no
        // template or the value is not positive, so 0 becomes 3 and then 3000 ms.
        int timeoutSec = hybridTemplate != null ? hybridTemplate.config.webViewLoadTimeoutSec : 3;
        if (timeoutSec <= 0) {
            timeoutSec = 3;
        }
        long timeoutMillis = timeoutSec * 1000L;
        // The guard is created before any check so that every failure path below can report
        // through it.
        autoCloseTimer = new HybridReadinessGuard(this::reportError, timeoutMillis);
        try {
            if (hybridTemplate == null || !hybridTemplate.isValid()) {
                autoCloseTimer.fallback(HybridError.HTML_EMPTY, null);
                return;
            }
            File previewFirect = null;
            if (initConfig.hybridTemplate != null) {
                String htmlZipUrl = initConfig.hybridTemplate.htmlZipUrl;
                // Looks up the downloaded template file by its zip URL. An empty URL or a cache
                // miss leaves the file null and leads to the HTML_EMPTY fallback.
                previewFirect = TextUtils.isEmpty(htmlZipUrl)
                        ? null : HybridResourceCache.instance.files.get(htmlZipUrl);
            }
            if (previewFirect != null) {
                webViewBuilder = new HybridPageLoader(templateType, templateUrl, baseUrl, options, context);
                renderErrorHandler = this::onRenderError;
                pageHandler = this::startOmSdk;
                HybridJumpListener jumpHandler = this::onCompanionClick;
                webView = webViewBuilder.createWebView(contentView.getContext(), previewFirect, renderErrorHandler, pageHandler, jumpHandler);
                if (autoRelease) {
                    registerReleaseTask();
                }
                TouchHelper.setTouchListener(webView, (x, y) -> TouchHelper.saveClickCoordinates(context, x, y));
                bridge = new HybridJsBridge();
                // Heartbeat interval converted from seconds to ms: 5 becomes 5000, and a value of
                // zero or less becomes 0.
                long countdownMs = hybridTemplate.config.heartbeatInterval > 0
                        ? hybridTemplate.config.heartbeatInterval * 1000L : 0;
                bridge.heartbeatIntervalMs = countdownMs;
                bridge.retryLimit = hybridTemplate.config.heartbeatMissThreshold;
                // The host connects the bridge to the readiness guard and to reportTemplateShow.
                jsDispatcher = new HybridHost(bridge, autoCloseTimer, this::reportTemplateShow);
                bridge.webView = webView;
                bridge.host = jsDispatcher;
                // This interface name must match the one removed in releaseWebView.
                webView.addJavascriptInterface(bridge, "ZMATHybridBridge");
                viewabilityTracker = new HybridLayoutController(contentView, adContainer, webView, style, autoRelease);
                viewabilityTracker.attachWebView(hybridTemplate.vZ);
                viewabilityTracker.bind(this::notifyLayoutChanged);
                // Loading starts last, after the bridge and layout controller are in place, so
                // calls from the page find them ready.
                webViewBuilder.loadTemplate(previewFirect, webView, new HybridTemplateCallback(this));
            } else {
                autoCloseTimer.fallback(HybridError.HTML_EMPTY, null);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridBridge] bindMetadata failed: ", e));
            autoCloseTimer.fallback(HybridError.HTML_EMPTY, null);
        }

    }

    @Override
    public final void release() {
        try {
            if (autoCloseTimer != null) {
                // Cancels the guard's pending timeout so it cannot report an error after release.
                Runnable timeoutTask = autoCloseTimer.timeoutTask;
                if (timeoutTask != null) {
                    ExecutorHub.main.handler.removeCallbacks(timeoutTask);
                }
                autoCloseTimer = null;
            }

            if (viewabilityTracker != null) {
                viewabilityTracker.release();
                viewabilityTracker = null;
            }

            // With autoRelease only the bridge is released, and the WebView stays until the
            // context's release task runs; otherwise the WebView is removed here.
            if (autoRelease) {
                if (bridge != null) {
                    bridge.release();
                }
            } else {
                releaseWebView();
            }
            jsDispatcher = null;
            webViewBuilder = null;
            pageHandler = null;
            renderErrorHandler = null;
            HybridDebugHelper.removeDebugOverlay(adContainer);
            adContainer = null;
            videoPresenter = null;
            hybridTemplate = null;
            style = null;
            templateUrl = null;
            context = null;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("[HybridBridge] onDestroy failed: ", e));
        }
        // Called outside the try block, so the base layer is released even if the cleanup above
        // throws.
        super.release();
    }

    /**
     * Always logs the timing, but sends a "hybrid_template_show" event with the start time and
     * duration only when a context exists.
     */
    public void reportTemplateShow(long startTime, long duration) {
        ComponentContext componentContext = this.context;
        AdResponse adResponse = null;
        if (bridgeBinding != null) {
            adResponse = bridgeBinding.adResponse;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridTemplateTracker] template show start_time=" + startTime + " duration=" + duration);
        if (componentContext == null) return;
        try {
            TrackEventData event = new TrackEventData(adResponse, componentContext, "hybrid_template_show")
                    .putData("start_time", startTime)
                    .putData("duration", duration);
            TrackManager.getInstance().track(event);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("[HybridTemplateTracker] reportTemplateShow failed: ", e));
        }
    }

    /**
     * Runs only for autoRelease layers with a context. It registers the activity's root layout as
     * the ad view when one is available, falling back to layoutView, stores the template's WebView
     * display type, then asks the "om_sdk" provider to run "start_webview" on this WebView. Errors
     * from the OM call are swallowed.
     */
    public void startOmSdk(View contentView, String name) {
        if (webView == null) return;
        try {
            if (!autoRelease) return;
            ComponentContext componentContext = this.context;
            if (componentContext == null) return;
            View targetView = layoutView;
            try {
                Object activityObj = componentContext.get("activity");
                if (activityObj instanceof AdActivity) {
                    FrameLayout rootLayout = ((AdActivity) activityObj).rootLayout;
                    if (rootLayout != null) {
                        targetView = rootLayout;
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        "OmsdkUtils resolveFullscreenAdView failed", e);
            }
            componentContext.put("register_ad_view", targetView);
            AdResponse adResponse = bridgeBinding != null ? bridgeBinding.adResponse : null;
            if (adResponse != null && adResponse.getHybridTemplate() != null) {
                int displayType = adResponse.getHybridTemplate().config.webViewDisplayType;
                context.put("only_webview_display_type", Integer.valueOf(displayType));
            }
            ComponentContext omContext = context;
            AdWebView omWebView = webView;
            if (omContext == null) return;
            try {
                OMSDKApiProvider omApi = (OMSDKApiProvider) omContext.get("om_sdk");
                if (omApi == null) return;
                omApi.execute("start_webview", omWebView, null, omContext, true, null);
            } catch (Exception e) {
                // no-op
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("[HybridBridge] start om failed: ", e));
        }
    }

    public void reportError(HybridError error, String message) {
        ComponentContext componentContext = this.context;
        AdResponse adResponse = null;
        if (bridgeBinding != null) {
            adResponse = bridgeBinding.adResponse;
        }
        // An empty message is replaced by the error's default message.
        String finalMessage = TextUtils.isEmpty(message) ? error.defaultMessage : message;
        HybridFallbackTracker.reportFallback(componentContext, adResponse, error.errorCode, finalMessage);
        if (bridge != null) {
            bridge.release();
        }
        // The container is told about the fallback only when both a callback and a template exist.
        // It is posted with zero delay to the main handler, so it runs after the current call
        // returns.
        BaseFullscreenContainer.ContainerCallback callback = containerCallback;
        if (callback != null && hybridTemplate != null) {
            int defTemplateId = hybridTemplate.getDefTemplateId();
            // Notify the container on the main thread.
            ExecutorHub.main.handler.postDelayed(
                    () -> callback.onStateChangedDetail(defTemplateId, finalMessage, error.errorCode), 0L);
        }
    }

    /**
     * Stores a task under "ad_close_release_task" that, when run, removes the WebView one second
     * later. Without a context nothing is registered and the WebView is not released this way.
     */
    public void registerReleaseTask() {
        if (context == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "[HybridBridge] register web only release task skipped, context null");
            return;
        }
        context.put("ad_close_release_task", (Runnable) () ->
                new Handler(Looper.getMainLooper()).postDelayed(this::releaseWebView, 1000L)
        );
    }

    /**
     * Each part is nulled after it is cleared, so repeated calls do nothing. The WebView is
     * detached from its parent and its JavaScript interface removed.
     */
    public void releaseWebView() {
        if (bridgeHelper != null) {
            bridgeHelper.clear();
            bridgeHelper = null;
        }
        if (bridgeBinding != null) {
            bridgeBinding.progressTracker = null;
            bridgeBinding = null;
        }
        if (bridge != null) {
            bridge.reset();
            bridge = null;
        }
        if (webView != null) {
            ViewGroup parentGroup = (ViewGroup) webView.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(webView);
            }
            webView.removeJsInterface("ZMATHybridBridge");
            webView = null;
        }
    }

    public void notifyLayoutChanged(Map<String, String> frame) {
        // Sends the frame to the page as "onLayoutChanged"; after release jsDispatcher is null and
        // changes are dropped.
        if (jsDispatcher != null) {
            jsDispatcher.bridge.send("onLayoutChanged", frame);
        }
    }

    /**
     * Acts only when a companion is pending (index not -1) and its runnable is still registered.
     * It cancels that runnable, marks none as pending, records the index in the presenter's
     * context and reports "video_companion_click". Failures are logged.
     */
    public void onCompanionClick(String link) {
        VideoEventHandler videoPresenter = this.videoPresenter;
        if (videoPresenter == null) return;
        VideoPlayPresenter presenter = videoPresenter.presenter;
        // Cancel the pending companion task and report the companion click.
        try {
            int index = presenter.pendingCompanionIndex;
            if (index != -1) {
                Runnable task = presenter.companionRunnables.remove(Integer.valueOf(index));
                if (task != null) {
                    presenter.mainHandler.removeCallbacks(task);
                    presenter.pendingCompanionIndex = -1;
                    ComponentContext presenterContext = presenter.componentContext;
                    if (presenterContext != null) {
                        presenterContext.put("endcard_companion_index", Integer.valueOf(index));
                    }
                    presenter.trackingClick("video_companion_click", false);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [VideoPlayPresenter] onCompanionWebViewJump Failed: ", e));
        }
    }

    public void onRenderError() {
        // Routes render failures through the guard as RENDER_ERROR, which ends in reportError;
        // after release the guard is null and this does nothing.
        if (autoCloseTimer != null) {
            autoCloseTimer.fallback(HybridError.RENDER_ERROR, null);
        }
    }
}

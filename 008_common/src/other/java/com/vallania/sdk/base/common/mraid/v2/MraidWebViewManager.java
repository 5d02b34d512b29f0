/*
 * Owns the primary and background MraidWebView for one ad and drives page loading. loadPage checks
 * the base64 content, renders it through a ResultTask whose callback loads the result, and arms a
 * timeout that MraidWebViewClient.onPageFinished cancels. Failures are posted as ErrorEvent on the
 * event bus instead of being thrown. The manager also forwards pause and resume to both views and
 * releases each view by clearing its field before queuing the teardown on the main executor.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;

import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.ResultTask;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.webview.WebViewUtil;
import com.vallania.sdk.flow.model.ComponentError;

import java.io.Serializable;

public final class MraidWebViewManager {

    /**
     * Its destroyed flag blocks loadPage. MraidWebViewClient uses its visibilityTracker on page
     * start.
     */
    public final BannerStateTracker orientationHelper;
    public final MraidAdConfig config;
    public final Context context;
    public MraidWebView webView;
    /**
     * Compared against in onPageFinished to set the PageFinishedEvent isInline flag. It is never
     * assigned in this class.
     */
    public MraidWebView backgroundWebView;
    public final ActivityProvider eventBus;
    public final BannerCallbacks bannerHolder;
    /**
     * Passed to each created view as its handler. MraidWebViewClient casts the handler back to
     * WebViewBridge to reach this manager.
     */
    public final WebViewBridge callbacks;
    /**
     * Posted by loadPage and removed by onPageFinished.
     */
    public final TimeoutTask timeoutTask;

    public MraidWebViewManager(ActivityProvider activityProvider, Context context2, MraidAdConfig config2, BannerCallbacks callbacks, BannerStateTracker orientationHelper2) {
        this.eventBus = activityProvider;
        this.context = context2;
        this.config = config2;
        this.bannerHolder = callbacks;
        this.orientationHelper = orientationHelper2;
        this.callbacks = new WebViewBridge(this);
        this.timeoutTask = new TimeoutTask(this);
    }

    public final void loadPage(final String baseUrl, final String content, final BridgeRequest currentBridge) {
        if (orientationHelper.destroyed) {
            return;
        }
        // The primary view is non-inline and created lazily on first use, then reused. It exists
        // even when the content check below rejects the load.
        if (webView == null) {
            MraidWebView MraidWebView = new MraidWebView(context, false);
            MraidWebView.setHandler(callbacks);
            webView = MraidWebView;
        }
        if (!WebViewUtil.isBase64Like(content)) {
            eventBus.post(new ErrorEvent(new ComponentError(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL, "URL is not base64-like")));
            return;
        }
        try {
            final MraidWebView tempWebView = webView;
            if (tempWebView != null) {
                if (bannerHolder.listener != null) {
                    // The previous banner listener is released before each new load.
                    bannerHolder.listener.release();
                }
                tempWebView.jsBridge = currentBridge;
                // Uses the same interface name that freeze removes.
                tempWebView.addJavascriptInterface(currentBridge, "MASTMRAIDWebView");
                // renderContent returns either the page string or the exception it caught, so
                // render failures reach the callback as values.
                ResultTask reTask = new ResultTask(() -> renderContent(tempWebView, content));
                // the rendered page, or the error raised while rendering it
                reTask.callback = result -> {
                    try {
                        if (result instanceof Throwable) {
                            // Rethrowing sends render failures to the same catch that posts
                            // CODE_WEBVIEW_RENDER_FAIL.
                            throw ((Throwable) result);
                        } else {
                            tempWebView.loadDataWithBaseURL(baseUrl, (String) result, "text/html", "utf-8", null);
                        }
                    } catch (Throwable e) {
                        eventBus.post(new ErrorEvent(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, e.getMessage())));
                    }
                };
                // A false result becomes an exception that the outer catch turns into an
                // ErrorEvent.
                if (!reTask.execute()) {
                    throw new RuntimeException("mergeContent failed");
                }
                // postDelayed takes milliseconds, so a value of 5000 fires timeoutTask 5 seconds
                // later unless onPageFinished removes it first.
                int timeout = SettingManager.instance.settings.loadTimeout;
                DeveloperLog.LogD("MraidWebViewManager loadPage, timeout:" + timeout);
                // The timeout is armed only for ads whose config is not closeable.
                if (!config.closeable) {
                    ExecutorHub.mainExecutor.handler.postDelayed(timeoutTask, timeout);
                }
                return;
            }
            throw new NullPointerException("WebView is null");
        } catch (Throwable e) {
            DeveloperLog.LogE(e.getMessage());
            eventBus.post(new ErrorEvent(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, e.getMessage())));
        }
    }

    public final void freezeWebView() {
        MraidWebView holder = webView;
        if (holder == null) {
            return;
        }
        // The field is cleared before freezing, so the next loadPage creates a new view instead of
        // reusing the frozen one.
        webView = null;
        ExecutorHub.mainExecutor.execute(holder::freeze);
    }

    public final void destroySecondaryWebView() {
        MraidWebView holder = backgroundWebView;
        if (holder == null) {
            return;
        }
        backgroundWebView = null;
        // The background view is destroyed directly, without freeze's detach steps, and any
        // exception is ignored.
        ExecutorHub.mainExecutor.execute(() -> {
            try {
                holder.destroy();
            } catch (Exception ignored) {
            }
        });
    }

    public final void resumeWebViews() {
        if (webView != null) {
            webView.onResume();
        }
        if (backgroundWebView != null) {
            backgroundWebView.onResume();
        }
    }

    public final void pauseWebViews() {
        if (webView != null) {
            webView.onPause();
        }
        if (backgroundWebView != null) {
            backgroundWebView.onPause();
        }
    }

    /**
     * Injects the MRAID script only when maxSizeMode is above 0: 0 removes the placeholder, 2
     * inserts the script. Exceptions, such as bad base64 or an empty script, are returned rather
     * than thrown. Serializable is the common type of String and Exception.
     */
    public final Serializable renderContent(MraidWebView webView, String base64Content) {
        try {
            boolean isMediaNull = config.maxSizeMode > 0;
            return webView.decodeAndInjectMraid(base64Content, isMediaNull);
        } catch (Exception e) {
            return e;
        }
    }
}

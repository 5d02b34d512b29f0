/*
 * Owns the MRAID WebView for one ad and drives its loading. loadPage creates the view on first
 * use, attaches the JavaScript bridge, builds the page from Base64 markup via mergeContent through
 * a ThreadSwitcher, and loads it under the given base URL. It then starts a load timeout, which
 * the client's onPageFinished cancels. Load failures become ErrorEvents on the event sink instead
 * of thrown exceptions. webView holds the active view and pendingWebView a second one;
 * freezeWebView and destroyPendingWebView clear the field before tearing the view down, and pause
 * and resume reach whichever views exist.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.executor.ThreadSwitcher;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.mraid.v2.event.ErrorEvent;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.flow.model.ComponentError;

import java.io.Serializable;

public final class MraidWebViewManager {

    public final Context context;
    public final MraidConfig settings;
    public final AdHolder bannerHolder;
    public final MraidManagerHandler webViewHandler;

    public final StateController orientationHelper;

    public final MraidAdView eventSink;
    public MraidWebView webView;
    public MraidWebView pendingWebView;
    public final LoadTimeoutTask loadTimeoutTask;

    public MraidWebViewManager(MraidAdView eventSink, Context context, MraidConfig settings, AdHolder bannerHolder, StateController orientationHelper) {
        this.eventSink = eventSink;
        this.context = context;
        this.settings = settings;
        this.bannerHolder = bannerHolder;
        this.orientationHelper = orientationHelper;
        // Built once and kept, so every view shares the same handler, and onPageFinished can
        // remove the exact task object that was posted.
        this.webViewHandler = new MraidManagerHandler(this);
        this.loadTimeoutTask = new LoadTimeoutTask(this);
    }

    public final void loadPage(final String baseUrl, final String data, final MraidBridge jsBridge) {
        int loadTimeout;
        // When the state controller reports failure, loadPage does nothing, not even dispatching
        // an error event.
        if (!orientationHelper.failed) {

            if (webView == null) {
                // Created lazily and reused on later calls. inlineMraidJs is false, so this view's
                // mraid.js requests get an empty script, and any inlining happens in mergeContent.
                MraidWebView mraidWebView = new MraidWebView(context, false);

                mraidWebView.setHandler(webViewHandler);
                webView = mraidWebView;
            }
            // The view is created before this check, so rejected data still leaves a view in
            // place.
            if (!WebResourceCache.isBase64(data)) {
                final ComponentError error = new ComponentError(ComponentError.SHOW_FAILED_VIDEO_PLAY_FAIL, "URL is not base64-like");
                eventSink.dispatchCommand(new ErrorEvent(error));
                return;
            }
            try {
                final MraidWebView webView = this.webView;
                if (webView == null) {
                    throw new NullPointerException("WebView is null");
                }
                // The impression callback fires before the content is merged or loaded.
                AdWebViewListener listener = bannerHolder.listener;
                if (listener != null) {
                    listener.onImpression();
                }
                webView.jsBridge = jsBridge;
                // Registered under the same name that freeze removes.
                webView.addJavascriptInterface(jsBridge, "MASTMRAIDWebView");
                ThreadSwitcher switcher = new ThreadSwitcher(() -> mergeContent(webView, data));
                // The consumer receives either the merged HTML or the Throwable that mergeContent
                // returned. Rethrowing sends both merge failures and load failures to the same
                // render-fail error.
                switcher.consumer = (obj) -> {
                    try {
                        if (obj instanceof Throwable) {
                            throw (Throwable) obj;
                        }
                        String content = (String) obj;
                        // Set before loading, so the client blanks requests under the base URL
                        // from the first subresource on.
                        webView.setInterceptBaseUrl(baseUrl);
                        webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
                    } catch (Throwable throwable) {
                        ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, throwable.getMessage());
                        eventSink.dispatchCommand(new ErrorEvent(error));
                    }
                };
                // A false return becomes an exception, so the catch below reports it like any
                // other render failure.
                if (!switcher.executeLight()) {
                    throw new RuntimeException("mergeContent failed");
                }

                // Read from global settings on each call. If the page finishes first,
                // onPageFinished removes the task.
                loadTimeout = SettingsHolder.instance.response.webviewReadyTimeoutMs;
                DeveloperLog.LogD("MraidWebViewManager loadPage, timeout:" + loadTimeout);
                //奖励视频不设置加载超时
                if (!settings.rewarded) {
                    ExecutorHub.main.handler.postDelayed(loadTimeoutTask, loadTimeout);
                }
            } catch (Throwable e) {
                DeveloperLog.LogE(e.getMessage());
                ComponentError error = new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL, e.getMessage());
                eventSink.dispatchCommand(new ErrorEvent(error));
            }
        }
    }

    public final void destroyPendingWebView() {
        // The field is cleared on the calling thread before destroy is queued, so later calls and
        // pause see no pending view, and the view is destroyed at most once through this method.
        final MraidWebView webView = this.pendingWebView;
        if (webView == null) return;
        this.pendingWebView = null;

        ExecutorHub.main.execute(() -> {
            try {
                webView.destroy();
            } catch (Exception ignore) {
            }
        });
    }

    public final void freezeWebView() {
        // Same hand-off as destroyPendingWebView. Because webView is now null, a later loadPage
        // builds a fresh view.
        final MraidWebView webView = this.webView;
        if (webView == null) return;
        this.webView = null;
        ExecutorHub.main.execute(() -> webView.freeze());
    }

    public final void pause() {
        final WebView webView = this.webView;
        if (webView != null) {
            webView.onPause();
        }
        final WebView pendingWebView = this.pendingWebView;
        if (pendingWebView != null) {
            pendingWebView.onPause();
        }
    }

    public final void resume() {
        final WebView webView = this.webView;
        if (webView != null) {
            webView.onResume();
        }
        final WebView pendingWebView = this.pendingWebView;
        if (pendingWebView != null) {
            pendingWebView.onResume();
        }
    }

    public final Serializable mergeContent(MraidWebView webView, String data) {
        try {
            // Only closeDelay decides inlining: closeDelay 3 inlines the script, while 0 or a
            // negative value blanks the placeholder. Exceptions are returned rather than thrown so
            // the ThreadSwitcher consumer can rethrow them; an empty script ends as a render-fail
            // ErrorEvent.
            boolean inline = settings.closeDelay > 0;
            return webView.injectMraidJs(data, inline);
        } catch (Exception e) {
            return e;
        }
    }

    public final void release() {
        // Only the pending view is destroyed; the active webView is left untouched.
        destroyPendingWebView();
    }
}

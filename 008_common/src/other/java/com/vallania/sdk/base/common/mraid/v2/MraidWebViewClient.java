/*
 * Turns WebView callbacks for one MraidWebView into events on the owning MraidWebViewManager's
 * event bus, which it reaches by casting the view's handler to WebViewBridge. Page start marks the
 * ad as not on screen. Page finish posts PageFinishedEvent and cancels the manager's pending load
 * timeout. Resource, HTTP, SSL and renderer failures are all posted as RenderProcessGoneEvent,
 * told apart by the first constructor argument: 1, 2, 3 and 5 respectively. Requests for mraid.js
 * are answered locally. Each callback catches and logs its own exceptions instead of letting them
 * reach WebView.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.banner.BannerListener;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidJsProvider;
import com.vallania.sdk.base.common.mraid.v2.event.HostEvent;
import com.vallania.sdk.base.common.mraid.v2.event.PageFinishedEvent;
import com.vallania.sdk.base.common.mraid.v2.event.RenderProcessGoneEvent;
import com.vallania.sdk.base.common.mraid.v2.event.UrlLoadEvent;
import com.vallania.sdk.base.common.util.WebResponseUtil;
import com.vallania.sdk.base.common.webview.BaseWebViewClient;
import com.vallania.sdk.base.common.webview.WebViewUtil;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MraidWebViewClient extends BaseWebViewClient {
    public final MraidWebView webView;
    /**
     * compareAndSet lets HostEvent be posted at most once per client, even when
     * shouldInterceptRequest runs on several WebView threads at once.
     */
    public final AtomicBoolean firstHostLoad = new AtomicBoolean(true);

    public MraidWebViewClient(MraidWebView MraidWebView) {
        this.webView = MraidWebView;
    }

    @Override
    public final void onPageStarted(WebView w, String s, Bitmap bitmap) {
        super.onPageStarted(w, s, bitmap);
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                MraidWebView webView = (MraidWebView) w;
                MraidWebViewManager manager = ((WebViewBridge) holder).manager;
                // Marks the ad as not visible on screen while a new page starts loading.
                manager.orientationHelper.visibilityTracker.setVisibleOnScreen(false);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onPageStarted error=" + e);
        }
    }

    @Override
    public final void onPageFinished(WebView w, String url) {
        super.onPageFinished(w, url);
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                boolean isInline = false;
                MraidWebView webView = (MraidWebView) w;
                WebViewBridge b = (WebViewBridge) holder;
                MraidWebViewManager manager = b.manager;
                // isInline is true only when the finishing view is the manager's
                // backgroundWebView. It is false for the primary webView.
                if (webView == manager.backgroundWebView) {
                    isInline = true;
                }
                manager.eventBus.post(new PageFinishedEvent(url, isInline));
                // the page has loaded, so the pending load timeout is cancelled
                Runnable timeoutTask = b.manager.timeoutTask;
                ExecutorHub.mainExecutor.handler.removeCallbacks(timeoutTask);
            }
            // Runs even without a handler, so the view can take touch focus once any page has
            // loaded.
            w.setFocusableInTouchMode(true);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onPageFinished error=" + e);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            // This legacy overload reports only below API 23. From API 23 on, errors are reported
            // by the WebResourceRequest overload below.
            if (Build.VERSION.SDK_INT >= 23) {
                return;
            }
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                WebViewBridge b = (WebViewBridge) holder;
                // The legacy callback carries no frame information, so the error is reported as
                // main-frame.
                b.manager.eventBus.post(new RenderProcessGoneEvent(1, null, errorCode, description, true, failingUrl));
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedError error=" + e);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                WebViewBridge b = (WebViewBridge) holder;
                boolean isMainFrame = request.isForMainFrame();
                int errorCode = error.getErrorCode();
                String description = "";
                // Both strings default to empty: the URL when the request has none, and the
                // description when the error has none.
                String failingUrl = request.getUrl() == null ? description : request.getUrl().toString();
                if (error.getDescription() != null) {
                    description = error.getDescription().toString();
                }
                b.manager.eventBus.post(new RenderProcessGoneEvent(1, null, errorCode, description, isMainFrame, failingUrl));
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedError error=" + e);
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                WebViewBridge b = (WebViewBridge) holder;
                boolean isMainFrame = request.isForMainFrame();
                int statusCode = errorResponse.getStatusCode();
                // The reason phrase is passed as it is and may be empty or null.
                String reasonPhrase = errorResponse.getReasonPhrase();
                String uri = request.getUrl().toString();
                b.manager.eventBus.post(new RenderProcessGoneEvent(2, null, statusCode, reasonPhrase, isMainFrame, uri));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedHttpError error=" + e);
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                WebViewBridge b = (WebViewBridge) holder;
                int err = error.getPrimaryError();
                // The certificate's string form goes in the description slot. SSL errors are
                // always reported as main-frame.
                String certificate = error.getCertificate().toString();
                b.manager.eventBus.post(new RenderProcessGoneEvent(3, null, err, certificate, true, error.getUrl()));
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedSslError error=" + e);
        }
    }

    /**
     * With a handler, every navigation becomes a UrlLoadEvent and returning true stops WebView
     * from loading it. Without a handler, or on failure, it returns false and WebView loads the
     * URL itself.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String s) {
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                MraidWebView view = (MraidWebView) webView;
                WebViewBridge b = (WebViewBridge) holder;
                b.manager.eventBus.post(new UrlLoadEvent(s));
                return true;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView shouldOverrideUrlLoading error=" + e);
        }
        return false;
    }

    /**
     * Checks in order: a null URI or empty path goes to default handling; an mraid.js path is
     * answered locally; then come the fixed prefix, the favicon and the cache, and only then the
     * default. Any throwable also falls back to the default.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
        try {
            Uri uri = request.getUrl();
            if (uri == null) {
                return super.shouldInterceptRequest(webView, request);
            }
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return super.shouldInterceptRequest(webView, request);
            }
            // A substring match, so a path such as "/assets/mraid.js" is also served locally.
            if (path.contains("mraid.js")) {
                // inline views get the bundled MRAID script; others get an empty script
                if (this.webView.isInline) {
                    Context context = this.webView.getContext();
                    if (context == null) {
                        context = AppContextHolder.getInstance().getContext();
                    }
                    // If getMraidJs returns null, getBytes throws, and the catch below hands the
                    // request to default handling.
                    return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(MraidJsProvider.getMraidJs(context).getBytes()));
                }
                String host = uri.getHost();
                // Only for non-inline views: the first mraid.js request whose host contains
                // "adsdk" also posts HostEvent. An empty script is returned whether or not the
                // event fires.
                if (!TextUtils.isEmpty(host) && host.contains("adsdk") && this.firstHostLoad.compareAndSet(true, false)) {
                    WebViewHolder holder = this.webView.handler;
                    if (holder != null) {
                        WebViewBridge b = (WebViewBridge) holder;
                        b.manager.eventBus.post(new HostEvent(uri.toString()));
                    }
                }
                return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream("".getBytes()));
            } else {
                String url = uri.toString();
                // Requests starting with this fixed prefix get an empty text/plain body and never
                // reach the network.
                if (url.startsWith("https://cdn.adsdk.example/?random=1")) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                }
                // Exact path match only, so a favicon under any other path takes the cache or
                // default route.
                if ("/favicon.ico".equals(path)) {
                    return WebResponseUtil.createBlankWebResponse();
                }
                // A cached response wins. Null means no cached entry, and the request goes to
                // default handling.
                WebResourceResponse response = WebViewUtil.loadCachedResponse(url);
                if (response == null) {
                    response = super.shouldInterceptRequest(webView, request);
                }
                return response;
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView shouldInterceptRequest error=" + e);
            return super.shouldInterceptRequest(webView, request);
        }
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // The crashed view is removed and destroyed only when it has a ViewGroup parent. A
            // detached view is left as it is.
            if (view != null && view.getParent() != null && (view.getParent() instanceof ViewGroup)) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            }
            WebViewHolder holder = this.webView.handler;
            if (holder == null) {
                return true;
            }
            WebViewBridge b = (WebViewBridge) holder;
            b.manager.eventBus.post(new RenderProcessGoneEvent(5, detail, 0, null, false, null));
            // Every path returns true, which tells WebView the app handled the renderer loss, so
            // Android does not kill the app process.
            return true;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onRenderProcessGone error=" + e);
        }
        return true;
    }

    @Override
    public final void onAutoCheck(String url) {
        try {
            WebViewHolder holder = this.webView.handler;
            if (holder != null) {
                WebViewBridge b = (WebViewBridge) holder;
                // Forwards the URL only when the banner holder has a listener. Otherwise the call
                // does nothing.
                BannerListener bannerListener = b.manager.bannerHolder.listener;
                if (bannerListener != null) {
                    bannerListener.handleMessage(url);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView checkedAuto error=" + e);
        }
    }
}

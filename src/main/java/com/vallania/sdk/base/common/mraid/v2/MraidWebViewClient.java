/*
 * Routes the MRAID WebView's page lifecycle, navigation, errors and resource requests to the
 * owning MraidWebViewManager through the view's handler. Callbacks that need the manager first
 * check that the handler is set and cast it to MraidManagerHandler. Without a handler, navigation
 * proceeds normally and request interception still runs. Page start clears a finished flag on the
 * manager's state controller; page finish dispatches PageFinishedEvent and cancels the
 * load-timeout task. Failures go to reportError with a numeric kind as the first argument. Each
 * overridden callback wraps its work in a try block and logs what it catches rather than
 * propagating it.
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
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidJsProvider;
import com.vallania.sdk.base.common.mraid.v2.event.PageFinishedEvent;
import com.vallania.sdk.base.common.mraid.v2.event.ResourceRequestEvent;
import com.vallania.sdk.base.common.mraid.v2.event.UrlLoadingEvent;
import com.vallania.sdk.base.common.util.FaviconResponses;
import com.vallania.sdk.base.common.webview.BaseAdWebViewClient;
import com.vallania.sdk.base.common.webview.WebResourceCache;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MraidWebViewClient extends BaseAdWebViewClient {
    public final MraidWebView webView;

    /**
     * Starts true and is cleared by the first mraid.js request to a host containing "vallania".
     * This allows at most one ResourceRequestEvent per client.
     */
    public final AtomicBoolean firstVallaniaRequest = new AtomicBoolean(true);

    public MraidWebViewClient(MraidWebView webView) {
        this.webView = webView;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
        // Clears the finished flag on the manager's StateController each time a page load starts
        // in this view.
        super.onPageStarted(view, url, bitmap);
        try {
            if (webView.handler != null) {
                ((MraidManagerHandler) webView.handler).manager.orientationHelper.flags.setFinished(false);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onPageStarted error="+e);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            if (webView.handler != null) {
                MraidWebViewManager manager = ((MraidManagerHandler) webView.handler).manager;
                // Identity comparison tells listeners whether the view that finished is the
                // manager's pending view rather than its main one.
                boolean isPending = (MraidWebView) view == manager.pendingWebView;
                manager.eventSink.dispatchCommand(new PageFinishedEvent(url, isPending));
                // Removes the exact task object loadPage posted, so finishing before
                // webviewReadyTimeoutMs stops LoadTimeoutTask from running. For rewarded ads
                // nothing was posted, and the removal does nothing.
                ExecutorHub.main.handler.removeCallbacks(manager.loadTimeoutTask);
            }
            // Set whether or not a handler is attached, so the page can take focus from touch.
            view.setFocusableInTouchMode(true);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onPageFinished error="+e);
        }
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        try {
            // From API 23 the platform calls the WebResourceRequest overload below, and its
            // default implementation forwards main-frame errors to this one. Reporting here only
            // below API 23 keeps one error from being reported twice. mainFrame is passed as true
            // because this callback carries no frame information.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                    webView.handler != null) {
                ((MraidManagerHandler) webView.handler).reportError(
                        1,
                        null,
                        errorCode,
                        description,
                        true,
                        failingUrl);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedError error="+e);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
        super.onReceivedError(view, req, rerr);
        try {
            // Reports subresource errors as well as main-frame ones. A null description or URL
            // becomes an empty string.
            if (webView.handler != null) {
                ((MraidManagerHandler) webView.handler).reportError(
                        1,
                        null,
                        rerr.getErrorCode(),
                        rerr.getDescription() != null ? rerr.getDescription().toString() : "",
                        req.isForMainFrame(),
                        req.getUrl() != null ? req.getUrl().toString() : "");
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedError error="+e);
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        try {
            // Reports the HTTP status and reason phrase. A null request URL throws inside the try
            // and is only logged.
            if (webView.handler != null) {
                ((MraidManagerHandler) webView.handler).reportError(
                        2,
                        null,
                        errorResponse.getStatusCode(),
                        errorResponse.getReasonPhrase(),
                        request.isForMainFrame(),
                        request.getUrl().toString());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,  "MraidWebView onReceivedHttpError error="+e);
        }

    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        try {
            // The report carries the primary error code and the certificate's string form, and is
            // always marked main-frame.
            if (webView.handler != null) {
                ((MraidManagerHandler) webView.handler).reportError(
                        3,
                        null,
                        error.getPrimaryError(),
                        error.getCertificate().toString(),
                        true,
                        error.getUrl()
                );
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onReceivedSslError error="+e);
        }

    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        try {
            // With a handler, every navigation becomes a UrlLoadingEvent and is cancelled in the
            // WebView by returning true. Without a handler, or if dispatching throws, the WebView
            // loads the URL itself.
            if (webView.handler == null) return false;
            ((MraidManagerHandler) webView.handler).manager.eventSink.dispatchCommand(new UrlLoadingEvent(url));
            return true;
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView shouldOverrideUrlLoading error="+e);
        }
        return false;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {
        try {
            // Runs off the UI thread, which is why shared state is read through the volatile
            // interceptBaseUrl and the atomic flag.
            final Uri originUri = request.getUrl();
            if (originUri == null) {
                return super.shouldInterceptRequest(view, request);
            }
            final String path = originUri.getPath();
            if (TextUtils.isEmpty(path)) {
                return super.shouldInterceptRequest(view, request);
            }
            // Any path containing "mraid.js" is answered locally and never fetched: with the real
            // script when the view inlines it, otherwise with an empty script. This is a substring
            // test, so "/lib/mraid.json" matches too.
            if (path.contains("mraid.js")) {
                if (webView.inlineMraidJs) {
                    Context context = webView.getContext();
                    if (context == null) {
                        context = AppContextHolder.getInstance().getContext();
                    }
                    // A null script from the provider throws here, and the catch below falls back
                    // to the superclass. An empty script yields an empty body.
                    return new WebResourceResponse("text/javascript", "UTF-8",
                            new ByteArrayInputStream(MraidJsProvider.getMraidJs(context).getBytes()));
                }
                final String host = originUri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    // The host test is a substring match. The flag is cleared by compareAndSet
                    // before the handler check, so the first matching request uses up the one
                    // event even when no handler is set at that moment.
                    if (host.contains("vallania")) {
                        if (firstVallaniaRequest.compareAndSet(true, false) &&
                                webView.handler != null) {
                            ((MraidManagerHandler) webView.handler).manager.eventSink
                                    .dispatchCommand(new ResourceRequestEvent(originUri.toString()));
                        }
                    }
                }
                return new WebResourceResponse("text/javascript", "UTF-8",
                        new ByteArrayInputStream("".getBytes()));
            } else {
                final String url = originUri.toString();
                // A plain prefix test: with base URL b set by loadPage, any URL that starts with b
                // gets an empty text/plain body.
                if (!TextUtils.isEmpty(webView.interceptBaseUrl) && url.startsWith(webView.interceptBaseUrl)) {
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
                } else {
                    // Only an exact "/favicon.ico" path matches; a favicon in a subdirectory goes
                    // on to the cache lookup.
                    if ("/favicon.ico".equals(path)) {
                        return FaviconResponses.createFaviconResponse();
                    } else {
                        final WebResourceResponse cachedResponse = WebResourceCache.getCachedResponse(url);
                        if (cachedResponse != null) {
                            return cachedResponse;
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView shouldInterceptRequest error="+e);
        }

        return super.shouldInterceptRequest(view, request);
    }


    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // The crashed view is removed and destroyed only if its parent is a ViewGroup; a
            // detached view is left as it is. The error is reported either way, with the detail
            // object but no code, description or URL.
            if (view != null) {
                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup)view.getParent()).removeView(view);
                    view.destroy();
                }
            }
            if (webView.handler != null) {
                ((MraidManagerHandler) webView.handler).reportError(5, detail, 0, null, false, null);
            }

            return true; // The app continues executing.
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidWebView onRenderProcessGone error="+e);
        }
        return true;

    }

    @Override
    public final void checkAuto(String url) {
        try {
            // Passes the URL to the banner listener's onUrlChanged. If the handler or the listener
            // is missing, nothing is sent.
            if (webView.handler == null) return;
            AdWebViewListener bannerListener = ((MraidManagerHandler) webView.handler).manager.bannerHolder.listener;
            if (bannerListener != null) {
                bannerListener.onUrlChanged(url);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, 
                    "MraidWebView checkedAuto error="+e);
        }

    }
}

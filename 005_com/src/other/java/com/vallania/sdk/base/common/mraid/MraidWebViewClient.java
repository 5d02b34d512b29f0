/*
 * Connects an MRAID ad web view to its ad view and listeners. On each callback it reaches the ad
 * view through the web view's host, cast to MraidBridge2, and does little beyond the superclass
 * when no host is attached. Page start and finish update the shared page-load state and the
 * adLoaded flag. Errors are recorded and reported, and they compete for the ad view's single
 * errorReported slot. Navigation is redirected away from the ad's own web view, mraid.js requests
 * are answered locally, and loss of the render process sets renderGone, which stops later
 * page-finish handling.
 */
package com.vallania.sdk.base.common.mraid;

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

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.banner.BannerAdListener;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SdkSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.util.WebResponseUtil;
import com.vallania.sdk.base.common.webview.BaseAdWebViewClient;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.flow.model.ComponentError;

import java.io.ByteArrayInputStream;

public final class MraidWebViewClient extends BaseAdWebViewClient {
    /**
     * The web view this client serves. Its host is read again on every callback rather than
     * cached, so a host attached or cleared after construction takes effect right away.
     */
    public final MraidWebView webView;

    public MraidWebViewClient(MraidWebView webView) {
        super();
        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A reload or new navigation counts as unfinished until onPageFinished sets the flag
        // again, and the ad view's pageLoadState follows the same value.
        webView.pageFinished = false;
        if (webView.host != null) {
            ((MraidBridge2) webView.host).adView.pageLoadState.update(false);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.pageFinished = true;
        if (webView.host != null) {
            MraidWebView finishedView = (MraidWebView) view;
            MraidBridge2 bridge = (MraidBridge2) webView.host;
            // Once onRenderProcessGone has set renderGone, finished pages no longer reach the
            // listener or the load state, though focus is still enabled below.
            if (!bridge.adView.renderGone) {
                if (bridge.adView.adListener != null) {
                    bridge.adView.adListener.onPageFinished(url);
                }
                bridge.adView.pageLoadState.update(true);
                MraidAdView adView = bridge.adView;
                // adLoaded works as a once-only guard. The first finish seen while MRAID is ready
                // cancels the pending load timeout, marks the ad loaded and fires onAdLoaded, and
                // it fires onRendered only if the ad is already showing. Later finishes skip this
                // block.
                if (adView.isMraidReady() && !adView.adLoaded) {
                    // the page loaded in time, so the load timeout is no longer needed
                    if (adView.loadTimeoutTask != null) {
                        MainThread.executor.handler.removeCallbacks(adView.loadTimeoutTask);
                    }
                    adView.adLoaded = true;
                    BannerAdListener listener = adView.adListener;
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                    if (adView.isAdShowing() && listener != null) {
                        listener.onRendered();
                    }
                }
                adView = bridge.adView;
                // The finished view is matched by identity against the current bridge's web view
                // first, then the secondary bridge's. If neither matches, no bridge is told it has
                // loaded.
                if (adView.currentBridge != null && finishedView == adView.currentBridge.webView) {
                    adView.onBridgeLoaded(adView.currentBridge);
                } else if (adView.secondaryBridge != null && finishedView == adView.secondaryBridge.webView) {
                    adView.onBridgeLoaded(adView.secondaryBridge);
                }
            }
        }
        // This runs whether or not a host is attached, so every finished page leaves the view able
        // to take focus in touch mode.
        view.setFocusableInTouchMode(true);
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // This legacy callback is forwarded only below API 23, where the request-based overload
        // below does not exist, so an error is not reported twice. It is always passed as a
        // main-frame error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && webView.host != null) {
            ((MraidBridge2) webView.host).onReceivedError(true, description,
                    failingUrl, errorCode);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (webView.host != null) {
            boolean mainPage = request.isForMainFrame();
            // A null description or URL becomes an empty string, so the bridge always receives
            // non-null text.
            String description;
            if (error.getDescription() != null) {
                description = error.getDescription().toString();
            } else {
                description = "";
            }
            String errorUrl;
            if (request.getUrl() != null) {
                errorUrl = request.getUrl().toString();
            } else {
                errorUrl = "";
            }
            ((MraidBridge2) webView.host).onReceivedError(mainPage, description,
                    errorUrl, error.getErrorCode());
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (webView.host != null) {
            boolean mainPage = request.isForMainFrame();
            int errorCode = errorResponse.getStatusCode();
            String description = errorResponse.getReasonPhrase();
            String errorUrl = request.getUrl().toString();
            // URLs rejected by isInvalidUrl against the ad view's allowedUrl are dropped before
            // any listener event or error record.
            if (SdkUtil.isInvalidUrl(errorUrl, ((MraidBridge2) webView.host).adView.allowedUrl)) {
                return;
            }
            if (((MraidBridge2) webView.host).adView.adListener != null) {
                ((MraidBridge2) webView.host).adView.adListener.onReportEvent(mainPage, description, errorUrl, errorCode);
            }
            // The message text is shared by recordError and by the ComponentError raised below.
            String msg = "webViewReceivedHttpError :" + errorCode + " Description:" + description;
            ((MraidBridge2) webView.host).adView.recordError(msg);
            // errorReported is shared with the SSL path, so at most one error per ad view can fail
            // it. The slot is taken after the main-frame check, so a sub-frame error leaves it.
            if (!mainPage) {
                return;
            }
            // The slot is taken even when failOnHttpError is not 1. A main-frame HTTP error with
            // failing disabled therefore still keeps a later SSL error from failing the ad.
            if (!((MraidBridge2) webView.host).adView.errorReported.compareAndSet(false, true)) {
                return;
            }
            if (SdkSettings.INSTANCE.config.failOnHttpError != 1) {
                return;
            }
            // isAdShowing decides whether the failure is reported as a show failure or a load
            // failure. Both use CODE_WEBVIEW_RECEIVED_ERROR.
            if (((MraidBridge2) webView.host).adView.isAdShowing()) {
                ((MraidBridge2) webView.host).adView.notifyShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, msg));
            } else {
                ((MraidBridge2) webView.host).adView.notifyLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, msg));
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        if (webView.host != null) {
            int primaryError = error.getPrimaryError();
            String certificate = error.getCertificate().toString();
            String errorUrl = error.getUrl();
            String msg = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
            ((MraidBridge2) webView.host).adView.recordError(msg);
            if (SdkUtil.isInvalidUrl(errorUrl, ((MraidBridge2) webView.host).adView.allowedUrl)) {
                return;
            }
            if (((MraidBridge2) webView.host).adView.adListener != null) {
                ((MraidBridge2) webView.host).adView.adListener.onJsError(primaryError, certificate, errorUrl);
            }
            // There is no main-frame check here, so an SSL error on any allowed resource can take
            // the errorReported slot.
            if (!((MraidBridge2) webView.host).adView.errorReported.compareAndSet(false, true)) {
                return;
            }

            if (SdkSettings.INSTANCE.config.failOnSslError != 1) {
                return;
            }
            if (((MraidBridge2) webView.host).adView.isAdShowing()) {
                ((MraidBridge2) webView.host).adView.notifyShowFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, msg));
            } else {
                ((MraidBridge2) webView.host).adView.notifyLoadFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, msg));
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            String url) {
        if (webView.host != null) {
            // With a secondary web view, every URL that UrlChecker does not treat as special is
            // loaded there instead. If secondaryWebView is null, the URL is simply not loaded.
            if (((MraidBridge2) webView.host).adView.hasSecondaryWebView && !UrlChecker.isSpecialUrl(url)) {
                if (((MraidBridge2) webView.host).adView.secondaryWebView != null) {
                    ((MraidBridge2) webView.host).adView.secondaryWebView.loadUrl(url);
                }
            } else {
                try {
                    MraidAdView controller = ((MraidBridge2) webView.host).adView;
                    // Any other URL is opened through an OpenUrlTask wrapped in an MraidTask and
                    // posted to the main-thread executor. A failure is logged, and true is still
                    // returned.
                    OpenUrlTask task = new OpenUrlTask(controller, false, url);
                    MraidTask mraidTask = new MraidTask(controller, task);
                    MainThread.executor.execute(mraidTask);
                } catch (Exception e) {
                    DeveloperLog.LogE("shouldOverrideUrlLoading error: ", e);
                }
            }
            // While a host is attached, the ad's own web view never navigates itself. Without a
            // host, false lets WebView load the URL normally.
            return true;
        }
        return false;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            if (request != null && request.getUrl() != null) {
                Uri uri = request.getUrl();
                // Any request whose path contains mraid.js is answered locally, and so never
                // reaches the cache or the network.
                if (!TextUtils.isEmpty(request.getUrl().getPath()) && uri.getPath().contains("mraid.js")) {
                    // With localMraid set, the provided script is served with whole-line //
                    // comments removed. The lookahead keeps each newline, so "//a\nx=1" becomes
                    // "\nx=1", and a final comment line with no trailing newline is kept.
                    if (webView.localMraid) {
                        Context context = webView.getContext();
                        if (context == null) {
                            // If neither the view nor ContextHolder yields a context, an empty
                            // script is served.
                            context = ContextHolder.getInstance().getContext();
                        }
                        String mraidForHtml = "";
                        if (context != null) {
                            MraidJsProvider.load(context, false);
                            mraidForHtml = MraidJsProvider.mraidJs.replaceAll("(?m)^//.*(?=\\n)", "");
                        }
                        ByteArrayInputStream localData = new ByteArrayInputStream(mraidForHtml.getBytes());
                        return new WebResourceResponse("text/javascript", "UTF-8", localData);
                    } else {
                        return new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream("".getBytes()));
                    }
                } else if ("/favicon.ico".equals(uri.getPath())) {
                    // Favicon requests get an empty response and are not fetched.
                    return WebResponseUtil.emptyResponse();
                }
                String url = request.getUrl().toString();
                // A cached response is looked up by the full URL string. On a miss, the request
                // goes to the inherited URL-string overload.
                WebResourceResponse response = WebResourceCache.getCachedResponse(url);
                if (response != null) {
                    return response;
                }
                return shouldInterceptRequest(view, url);
            }
            // A null request or null URL falls through to the superclass.
            return super.shouldInterceptRequest(view, request);
        } catch (Exception e) {
            // Any exception, including a checked one, is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        try {
            // The dead view is detached and destroyed only when its parent is a ViewGroup.
            if (view != null && view.getParent() != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
                view.destroy();
            }
            if (webView.host != null) {
                ((MraidBridge2) webView.host).adView.renderGone = true;
                // The listener's flag is true only when the ad is both showing and already loaded.
                if (((MraidBridge2) webView.host).adView.adListener != null) {
                    ((MraidBridge2) webView.host).adView.adListener.onRenderProcessGone(detail, ((MraidBridge2) webView.host).adView.isAdShowing() && ((MraidBridge2) webView.host).adView.adLoaded);
                }
            }
            // Returning true tells WebView that the app has handled the loss, so the app process
            // is not killed.
            return true;
        } catch (Exception e) {
            // the render process is gone either way; report it as handled
        }
        return true;
    }

    @Override
    public void onJsMessage(String message) {
        // Messages from the page's JavaScript reach the listener as onUrlChanged. They are dropped
        // when there is no host or no listener.
        if (webView.host != null && ((MraidBridge2) webView.host).adView.adListener != null) {
            ((MraidBridge2) webView.host).adView.adListener.onUrlChanged(message);
        }
    }
}

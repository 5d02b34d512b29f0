/*
 * Routes an MRAID ad web view's WebView callbacks to the controller reached through that view's
 * listener. Each callback reads webView.listener, casts it to WebViewErrorListener and acts on its
 * controller (MraidAdView): the controller's ad listener, loader, bridges, url filter and its
 * rendered, destroyed and errorReported flags. Page start clears the view's pageLoaded flag. Page
 * finish sets it, marks the ad rendered once it is ready, and loads the matching bridge.
 * Main-frame HTTP errors and SSL errors share one report flag, so only the first of them can
 * refresh settings and raise an error. Requests for mraid.js and the favicon are answered locally;
 * other requests go to LocalResourceLoader and then to the url overload.
 */
package com.vallania.sdk.base.common.mraid;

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

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.webview.BaseWebViewClient;
import com.vallania.sdk.base.common.webview.LocalResourceLoader;
import com.vallania.sdk.flow.model.ComponentError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Holds the MraidWebView it was built for. Callbacks read that view's listener rather than the
 * WebView passed in; onPageFinished alone compares the passed view with each bridge's view.
 */
public final class MraidWebViewClient2 extends BaseWebViewClient {
    public final MraidWebView webView;

    public MraidWebViewClient2(MraidWebView webView) {
        this.webView = webView;
    }

    /**
     * Forwards the url to the controller's ad listener. Nothing happens when the web view has no
     * listener or the controller has no ad listener.
     */
    @Override
    public final void notifyPageStarted(String url) {
        MraidWebViewListener mraidWebViewListener = webView.listener;
        if (mraidWebViewListener != null) {
            // The listener is cast to WebViewErrorListener here and in every callback below, so
            // any other implementation fails with ClassCastException.
            WebViewErrorListener listener = (WebViewErrorListener) mraidWebViewListener;
            AdWebViewListener webViewListener = listener.controller.adListener;
            if (webViewListener != null) {
                webViewListener.onPageStarted(url);
            }
        }
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Cleared on every navigation, so pageLoaded reads true only between a finished load and
        // the next start.
        this.webView.pageLoaded = false;
        MraidWebViewListener listener = this.webView.listener;
        if (listener != null) {
            ((WebViewErrorListener) listener).controller.loader.setLoading(false);
        }

    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.webView.pageLoaded = true;
        MraidWebViewListener listener = this.webView.listener;
        MraidAdView controller;
        if (listener != null) {
            MraidWebView mraidView = (MraidWebView) view;
            WebViewErrorListener p = (WebViewErrorListener) listener;
            controller = p.controller;
            // A destroyed controller, for example after onRenderProcessGone, gets no callbacks,
            // but the view is still made focusable at the end.
            if (!controller.destroyed) {
                AdWebViewListener listener1 = controller.adListener;
                if (listener1 != null) {
                    listener1.onPageFinished(url);
                }

                p.controller.loader.setLoading(true);

                controller = p.controller;
                AdWebViewListener adListener;
                // The rendered flag lets this block run at most once per controller. The first
                // finished load after isReady() cancels the timeout and fires the callbacks; later
                // loads skip it.
                if (controller.isReady() && !controller.rendered) {
                    // the page is ready, so the pending render timeout is no longer needed
                    RenderTimeoutTask timeoutTask = controller.renderTimeoutTask;
                    if (timeoutTask != null) {
                        // Removing the pending RenderTimeoutTask from the main handler keeps it
                        // from firing after the ad has rendered.
                        MainThread.MAIN.handler.removeCallbacks(timeoutTask);
                    }
                    controller.rendered = true;
                    adListener = controller.adListener;
                    if (adListener != null) {
                        adListener.onAdClosed();
                    }

                    // adListener was read above, so a null listener skips both calls; onAdRendered
                    // also needs the ad to be showing already.
                    if (controller.isAdShowing() && adListener != null) {
                        adListener.onAdRendered();
                    }
                }

                controller = p.controller;
                // Loads the bridge whose webView is the page that just finished. The current
                // bridge is checked first and pendingBridge second, so at most one bridge is
                // loaded per call.
                MraidBridge b = controller.bridge;
                if (b != null && mraidView == b.webView) {
                    controller.loadBridge(b);
                } else {
                    b = controller.pendingBridge;
                    if (b != null && mraidView == b.webView) {
                        controller.loadBridge(b);
                    }
                }
            }
        }

        // Runs for every finished page, with or without a listener.
        view.setFocusableInTouchMode(true);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Below API 23 only this overload reports, passing true as the main-frame flag because it
        // carries no request. From API 23 the request-based overload below reports instead.
        if (Build.VERSION.SDK_INT < 23) {
            MraidWebViewListener listener = this.webView.listener;
            if (listener != null) {
                WebViewErrorListener p = (WebViewErrorListener) listener;
                p.onReceivedError(true, description, failingUrl, errorCode);
            }

        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        MraidWebViewListener listener = this.webView.listener;
        if (listener != null) {
            WebViewErrorListener p = (WebViewErrorListener) listener;
            int errorCode = error.getErrorCode();
            // A null description or url becomes "", so the error listener never receives null
            // strings.
            String description = error.getDescription() != null ? error.getDescription().toString() : "";
            String url = request.getUrl() != null ? request.getUrl().toString() : "";
            p.onReceivedError(request.isForMainFrame(), description, url, errorCode);
        }
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        MraidWebViewListener listener = this.webView.listener;
        if (listener != null) {
            WebViewErrorListener p = (WebViewErrorListener) listener;
            boolean forMainFrame = request.isForMainFrame();
            int statusCode = errorResponse.getStatusCode();
            String description = errorResponse.getReasonPhrase();
            String url = request.getUrl().toString();
            // Urls rejected by the controller's urlFilter are dropped with no callback, log or
            // error report.
            if (!SdkUtil.isInvalidUrl(url, p.controller.urlFilter)) {
                AdWebViewListener webViewListener = p.controller.adListener;
                if (webViewListener != null) {
                    webViewListener.onRequestResult(forMainFrame, description, url, statusCode);
                }

                String message = "webViewReceivedHttpError :" + statusCode + " Description:" + description;
                p.controller.logMessage(message);
                MraidAdView adView = p.controller;
                // errorReported is shared with SSL errors. compareAndSet runs only after the
                // main-frame check, so only a main-frame HTTP error claims the one-time slot.
                if (forMainFrame && adView.errorReported.compareAndSet(false, true)) {
                    AppSettingManager settingManager = AppSettingHolder.INSTANCE;
                    // The settings task is handed to ExecutorManager and not awaited, so the check
                    // below reads the config held at this moment.
                    ExecutorManager.execute(new AppSettingInitTask(settingManager, false, "webViewHttpError"),
                            "AppSetting_checkUpdate");
                    // Reporting is on only when the setting equals 1. A showing ad gets
                    // notifyError and any other gets handleError, both with
                    // CODE_WEBVIEW_RECEIVED_ERROR and the logged message.
                    if (settingManager.config.webViewHttpError == 1) {
                        if (p.controller.isAdShowing()) {
                            p.controller.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                        } else {
                            p.controller.handleError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                        }
                    }
                }

            }
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
        MraidWebViewListener listener = this.webView.listener;
        if (listener != null) {
            int primaryError = error.getPrimaryError();
            String certificate = error.getCertificate().toString();
            String url = error.getUrl();
            WebViewErrorListener p = (WebViewErrorListener) listener;
            String message = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
            // The message is logged before url filtering, so SSL errors on filtered urls still
            // reach the log.
            p.controller.logMessage(message);
            if (!SdkUtil.isInvalidUrl(url, p.controller.urlFilter)) {
                AdWebViewListener webViewListener = p.controller.adListener;
                if (webViewListener != null) {
                    webViewListener.onPageError(primaryError, certificate, url);
                }

                MraidAdView adView = p.controller;
                // Any SSL error, main frame or sub-resource, can claim the shared errorReported
                // flag. Once it is set, neither SSL nor HTTP errors report again.
                if (adView.errorReported.compareAndSet(false, true)) {
                    AppSettingManager settingManager = AppSettingHolder.INSTANCE;
                    ExecutorManager.execute(new AppSettingInitTask(settingManager, false, "webViewSslError"),
                            "AppSetting_checkUpdate");
                    if (settingManager.config.webViewSslError == 1) {
                        if (p.controller.isAdShowing()) {
                            p.controller.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                        } else {
                            p.controller.handleError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                        }
                    }
                }

            }
        }
    }

    /**
     * With a listener, every navigation is taken over and returns true, routed either to
     * fallbackWebView or to an OpenUrlTask. Without a listener it returns false and WebView loads
     * the url itself.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

        MraidWebViewListener listener = this.webView.listener;
        if (listener != null) {
            WebViewErrorListener p = (WebViewErrorListener) listener;
            boolean useWebViewForLinks = p.controller.useWebViewForLinks;
            boolean openInWebView = false;
            if (useWebViewForLinks) {
                // With useWebViewForLinks off, openInWebView stays false and every url goes to the
                // OpenUrlTask.
                if (TextUtils.isEmpty(url)) {
                    openInWebView = true;
                } else {
                    // store links are always handed to the url task
                    boolean isStoreLink = false;
                    try {
                        Uri uri = Uri.parse(url);
                        isStoreLink = "market".equalsIgnoreCase(uri.getScheme())
                                || "play.google.com".equalsIgnoreCase(uri.getHost());
                    } catch (Exception e) {
                        // no op
                    }

                    if (!isStoreLink) {
                        try {
                            Uri uri = Uri.parse(url);
                            // Only http and https open in fallbackWebView, while a scheme such as
                            // "tel" goes to the OpenUrlTask. An empty url or a parse failure also
                            // opens in the web view.
                            openInWebView = "http".equalsIgnoreCase(uri.getScheme())
                                    || "https".equalsIgnoreCase(uri.getScheme());
                        } catch (Exception e) {
                            openInWebView = true;
                        }
                    }
                }
            }

            if (openInWebView) {
                WebView webView_ad = p.controller.fallbackWebView;
                // With no fallbackWebView the url is dropped, yet true is still returned, so the
                // ad web view does not navigate either.
                if (webView_ad != null) {
                    webView_ad.loadUrl(url);
                }
            } else {
                try {
                    // A failure creating or running the task is only logged, and the method still
                    // returns true.
                    p.controller.executeTask(new OpenUrlTask(p.controller, false, url));
                } catch (Exception e) {
                    DeveloperLog.LogE("shouldOverrideUrlLoading error: ", e);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            if (null != request && null != request.getUrl()) {
                Uri uri = request.getUrl();
                // Any path containing "mraid.js", such as "/js/mraid.js", is answered locally:
                // with MraidScript.SCRIPT when injectMraid is set, otherwise with an empty script.
                // The network copy is never fetched.
                if (!TextUtils.isEmpty(request.getUrl().getPath()) && uri.getPath().contains("mraid.js")) {
                    if (webView.injectMraid) {
                        return new WebResourceResponse("text/javascript", "UTF-8",
                                new ByteArrayInputStream(MraidScript.SCRIPT.getBytes()));
                    } else {
                        return new WebResourceResponse("text/javascript", "UTF-8",
                                new ByteArrayInputStream("".getBytes()));
                    }
                }

                // answer favicon requests with a blank 1x1 image
                if ("/favicon.ico".equals(uri.getPath())) {
                    // A 1x1 ALPHA_8 bitmap is compressed to PNG in memory, where the quality of 50
                    // has no effect because PNG is lossless. The bitmap is recycled once its bytes
                    // are written out.
                    Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
                    bitmap.recycle();
                    ByteArrayInputStream icon = new ByteArrayInputStream(stream.toByteArray());
                    return new WebResourceResponse("image/png", null, new BufferedInputStream(icon));
                }

                String url = request.getUrl().toString();
                WebResourceResponse response;
                // LocalResourceLoader gets the first chance at each url; when it returns null, the
                // url-string overload handles the request.
                if ((null != (response = LocalResourceLoader.load(url)))) {
                    return response;
                } else {
                    return shouldInterceptRequest(view, url);
                }
            }

            // Reached only for a null request or a null url.
            return super.shouldInterceptRequest(view, request);
        } catch (Exception e) {
            // Any exception during interception is rethrown unchecked rather than swallowed.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true on every path, which tells WebView the loss was handled so the app process is
     * not killed.
     */
    @Override
    public final boolean onRenderProcessGone(WebView view, final RenderProcessGoneDetail detail) {
        if (view != null) {
            try {
                // The dead view is detached and destroyed only when its parent is a ViewGroup. If
                // that throws, the method returns at once and the controller is not notified.
                if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
                    final ViewGroup group = (ViewGroup) view.getParent();
                    group.removeView(view);
                    view.destroy();
                }
            } catch (Exception e) {
                return true;
            }
        }

        try {
            MraidWebView adView = webView;
            MraidWebViewListener listener = adView.listener;
            if (listener != null) {
                WebViewErrorListener p = (WebViewErrorListener) listener;
                MraidAdView controller = p.controller;
                // Marking the controller destroyed makes onPageFinished skip it from then on.
                controller.destroyed = true;
                AdWebViewListener listener_ad = controller.adListener;
                if (listener_ad != null) {
                    // The flag tells the listener whether the lost ad was both showing and already
                    // rendered.
                    listener_ad.onRenderProcessGone(detail, controller.isAdShowing() && p.controller.rendered);
                }
            }
        } catch (Exception e) {
            // no op
        }

        return true;
    }

}

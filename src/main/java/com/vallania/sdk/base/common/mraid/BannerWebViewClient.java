package com.vallania.sdk.base.common.mraid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.BannerComponent;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.CheckUtils;
import com.vallania.sdk.base.common.webview.CachedResourceLoader;
import com.vallania.sdk.base.common.webview.ClickThrottledWebViewClient;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.flow.model.ComponentError;
import com.vallania.sdk.track.TrackEvent;
import com.vallania.sdk.track.TrackManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * WebViewClient for an MraidWebView. Every callback casts owner.callback to WebViewErrorHandler,
 * so the callback must be that type or null.
 */
public final class BannerWebViewClient
        extends ClickThrottledWebViewClient {
    public final MraidWebView owner;

    public BannerWebViewClient(MraidWebView owner) {
        this.owner = owner;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        MraidWebView mraidWebView = this.owner;
        // pageFinished is false from page start until onPageFinished sets it true.
        mraidWebView.pageFinished = false;
        ComponentCallback callback = mraidWebView.callback;
        if (callback != null) {
            MraidWebView target = (MraidWebView) view;
            WebViewErrorHandler errorHandler = (WebViewErrorHandler) callback;

            // The loading indicator is set invisible at page start and visible again at finish.
            errorHandler.mraidView.loadingIndicator.setVisible(false);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MraidWebView mraidWebView = this.owner;
        mraidWebView.pageFinished = true;

        ComponentCallback callback = mraidWebView.callback;
        if (callback != null) {
            MraidWebView target = (MraidWebView) view;
            WebViewErrorHandler errorHandler = (WebViewErrorHandler) callback;
            // handle page finish logic
            MraidComponent mraidComponent = errorHandler.mraidView;
            // After the component is destroyed, only the focus change at the end still runs.
            if (!mraidComponent.destroyed) {
                if (mraidComponent.bannerComponent != null) {
                    TemplateBannerComponent component = (TemplateBannerComponent) mraidComponent.bannerComponent;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent] onPageFinished ");
                    TrackEvent trackEvent = new TrackEvent("web_page_finished", component.flowContext);
                    trackEvent.addParam("web_load_type", component.adResponse.isMraid() ? "mraid" : "html")
                            .addParam("webview_url", url);
                    TrackManager.getInstance().track(trackEvent);
                }
                mraidComponent.loadingIndicator.setVisible(true);
                // onPageReady runs before any bridge is attached.
                mraidComponent.onPageReady();
                MraidJsBridge localBridge = mraidComponent.bridge;
                // A bridge is attached only when the finished page is in its own WebView, and the
                // current bridge takes precedence over pendingBridge. A finish from any other view
                // attaches nothing.
                if (localBridge != null && target == localBridge.webView) {
                    mraidComponent.attachBridge(localBridge);
                } else {
                    localBridge = mraidComponent.pendingBridge;
                    if (localBridge != null && target == localBridge.webView) {
                        mraidComponent.attachBridge(localBridge);
                    }
                }
            }
        }
        ((View) view).setFocusableInTouchMode(true);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String url) {
        super.onReceivedError(view, errorCode, description, url);
        // The legacy overload forwards only below API 23, where the request-based overload is not
        // delivered, so no error is reported twice. It carries no frame information, so it is
        // reported as main frame.
        if (Build.VERSION.SDK_INT < 23) {
            ComponentCallback callback = this.owner.callback;
            if (callback != null) {
                ((WebViewErrorHandler) callback).onReceivedError(true, description, url, errorCode);
            }
        }
    }

    @TargetApi(23)
    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            boolean isMainFrame = request.isForMainFrame();
            int errorCode = error.getErrorCode();
            // A null description or URL becomes an empty string before it is passed to the
            // handler.
            String description = "";
            if (error.getDescription() != null) {
                description = error.getDescription().toString();
            }

            String url = "";
            if (request.getUrl() != null) {
                url = request.getUrl().toString();
            }
            ((WebViewErrorHandler) callback).onReceivedError(isMainFrame, description, url, errorCode);
        }
    }

    @TargetApi(23)
    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            boolean isMainFrame = request.isForMainFrame();
            int statusCode = errorResponse.getStatusCode();
            String reasonPhrase = errorResponse.getReasonPhrase();
            String url = request.getUrl().toString();
            WebViewErrorHandler errorHandler = (WebViewErrorHandler) callback;
            reportHttpError(errorHandler, isMainFrame, statusCode, reasonPhrase, url);
        }
    }

    @TargetApi(26)
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true on every path marks the renderer crash as handled, so the app process is
        // not killed. The dead view is removed and destroyed only when its parent is a ViewGroup.
        try {
            if (view != null){
                if (view.getParent() != null && view.getParent() instanceof ViewGroup){
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                }
            }
        }catch (Exception ignored){
            // If removal throws, the banner component is not told about the crash.
            return true;
        }

        try {
            ComponentCallback callback = owner.callback;
            if (callback != null) {
                MraidComponent mraidView = ((WebViewErrorHandler) callback).mraidView;
                BannerComponent bannerCallback = mraidView.bannerComponent;
                if (bannerCallback != null) {
                    // closeOnRenderGone is passed through for the banner component to decide on.
                    boolean renderProcessGone = mraidView.closeOnRenderGone;
                    ((TemplateBannerComponent) bannerCallback).onRenderProcessGone(detail, renderProcessGone);
                }
            }
        }catch (Exception ignored){}
        return true;
    }

    @TargetApi(23)
    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);

        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            int primaryError = error.getPrimaryError();
            String certificate = error.getCertificate().toString();
            String url = error.getUrl();
            WebViewErrorHandler webViewErrorHandler = (WebViewErrorHandler) callback;
            reportSslError(webViewErrorHandler, primaryError, certificate, url);
        }
    }

    /**
     * An http(s) URL that contains none of the configured WebView hosts is ignored completely,
     * while a URL with another scheme always passes. Each passing error is tracked.
     */
    private static void reportHttpError(WebViewErrorHandler errorHandler,
                                        boolean isMainFrame,
                                        int statusCode,
                                        String message,
                                        String url) {
        String logMessage = "webViewReceivedHttpError :" + statusCode + " Description:" + message;
        MraidComponent mraidView = errorHandler.mraidView;
        if (url.startsWith("http") && !CheckUtils.containsAny(url, SettingsHolder.instance.getWebViewHosts())) {
            return;
        } else {
            if (mraidView.bannerComponent != null) {
                String msg = String.format(Locale.getDefault(),
                        "isMainFrame:%b, errorCode:%d, desc:%s, url:%s",
                        isMainFrame, statusCode, message, url);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onWebViewReceivedHttpError msg: " + msg);
                TrackEvent trackEvent = new TrackEvent("webview_received_http_error", ((TemplateBannerComponent) mraidView.bannerComponent).flowContext);
                trackEvent.addParam("is_main_frame",isMainFrame).addParam("error_code",statusCode).addParam("describe",message).addParam("webview_url",url);
                TrackManager.getInstance().track(trackEvent);
            }

            // Only a main-frame error that becomes a reported component error claims
            // errorReported, and later errors then report nothing.
            if (isMainFrame) {
                // Settings are fetched before blockOnHttpError is read, and only the value 1
                // turns the error into a reported component error.
                SettingsHolder.instance.fetchSettingsSafely("webViewHttpError", false);
                if (SettingsHolder.instance.settings.blockOnHttpError == 1
                        && mraidView.errorReported.compareAndSet(false, true)) {
                    errorHandler.mraidView.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, logMessage));
                }
            }
        }
    }

    /**
     * Uses the same host filter as HTTP errors, but reporting is not limited to main-frame loads.
     */
    private static void reportSslError(WebViewErrorHandler errorHandler,
                                       int primaryError,
                                       String certificate,
                                       String url) {
        MraidComponent mraidView = errorHandler.mraidView;
        String logMessage = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
        if (url.startsWith("http") && !CheckUtils.containsAny(url, SettingsHolder.instance.getWebViewHosts())) {
            return;
        } else {
            if (mraidView.bannerComponent != null) {
                String msg = String.format(Locale.getDefault(),
                        "primaryError:%d, certificate:%s, url:%s",
                        primaryError,certificate, url);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onWebViewReceivedSSLError msg: " + msg);
                TrackEvent trackEvent = new TrackEvent("webview_received_ssl_error", ((TemplateBannerComponent) mraidView.bannerComponent).flowContext);
                trackEvent.addParam("error_code",primaryError).addParam("describe",certificate).addParam("webview_url",url);
                TrackManager.getInstance().track(trackEvent);
            }

            SettingsHolder.instance.fetchSettingsSafely("webViewSslError", false);
            // Only the value 1 turns the SSL error into a reported component error.
            if (SettingsHolder.instance.settings.blockOnSslError == 1
                    && mraidView.errorReported.compareAndSet(false, true)) {
                errorHandler.mraidView.reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, logMessage));
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returns true, so the WebView does not navigate itself, whenever a callback is set. Only
        // with no callback does it return false.
        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            WebView target = (MraidWebView) view;
            if (((WebViewErrorHandler) callback).mraidView.useSecondaryWebView) {
                boolean openOutside = false;
                if (!TextUtils.isEmpty(url)) {
                    // 是否是market链接
                    boolean marketLink;
                    try {
                        Uri uri = Uri.parse(url);
                        marketLink = "market".equalsIgnoreCase(uri.getScheme()) || "play.google.com".equalsIgnoreCase(uri.getHost());
                    } catch (Exception e) {
                        marketLink = false;
                    }
                    if (marketLink) {
                        openOutside = true;
                    } else {
                        // anything but http(s) is handed over as a click
                        try {
                            Uri uri = Uri.parse(url);
                            String scheme = uri.getScheme();
                            openOutside = !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
                        } catch (Exception e) {
                            // A parse failure counts as a plain web link and loads in the
                            // secondary view.
                            openOutside = false;
                        }
                    }
                }
                if (!openOutside) {
                    WebView secondaryWebView = ((WebViewErrorHandler) callback).mraidView.secondaryWebView;
                    if (secondaryWebView != null) {
                        secondaryWebView.loadUrl(url);
                    }
                    return true;
                }
            }
            try {
                MraidComponent mraidComponent = ((WebViewErrorHandler) callback).mraidView;
                // Click handling is posted to run later. Passing false means browserEnabled
                // decides between the dialog and a click.
                mraidComponent.post(new UrlOverrideTask(mraidComponent, false, url));
            } catch (Exception e) {
                DeveloperLog.LogE("shouldOverrideUrlLoading error: ", e);
            }
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            if (request != null && request.getUrl() != null) {
                Uri uri = request.getUrl();

                // Any path containing "mraid.js" gets an empty script, e.g. "/mraid.js" as well as
                // "/js/mraid.js.map".
                if (!TextUtils.isEmpty(request.getUrl().getPath()) && uri.getPath().contains("mraid.js")) {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream("".getBytes());
                    return new WebResourceResponse("text/javascript", "UTF-8", inputStream);
                } else if ("/favicon.ico".equals(uri.getPath())) {
                    // Favicon requests get a generated 1×1 PNG instead of a network fetch. The
                    // quality value 50 has no effect on PNG output.
                    Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                    ByteArrayOutputStream bao = new ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.PNG, 50, bao);
                    bmp.recycle();
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(bao.toByteArray());
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    return new WebResourceResponse("image/png", null, bis);
                }

                {
                    // Other requests are served from CachedResourceLoader when it returns a
                    // response, otherwise by the string-URL super method. Any exception is
                    // rethrown unchecked.
                    WebResourceResponse response = CachedResourceLoader.load(request.getUrl().toString());
                    if (response != null) {
                        return response;
                    } else {
                        return super.shouldInterceptRequest(view, request.getUrl().toString());
                    }
                }
            } else {
                return super.shouldInterceptRequest(view, request);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCheckedAuto(String url) {
        ComponentCallback callback = this.owner.callback;
        if (callback != null) {
            WebViewErrorHandler webViewErrorHandler = (WebViewErrorHandler) callback;
            if (webViewErrorHandler.mraidView.bannerComponent != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [TemplateBannerComponent]  onCheckedAuto url: " + url);
                TrackEvent trackEvent = new TrackEvent("web_auto", ((TemplateBannerComponent) webViewErrorHandler.mraidView.bannerComponent).flowContext);
                trackEvent.addParam("web_load_type", ((TemplateBannerComponent) webViewErrorHandler.mraidView.bannerComponent).adResponse.isMraid() ? "mraid" : "html").
                        addParam("auto_url", url);

                TrackManager.getInstance().track(trackEvent);
            }
        }
    }

}

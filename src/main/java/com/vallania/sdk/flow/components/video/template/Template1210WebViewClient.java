/*
 * A WebViewClient for the embedded browser in WebViewTemplateLayer. It lets only http, https and
 * about: URLs load and swallows other schemes. It reports page and history changes, renderer
 * crashes and main-frame errors back to the layer. The layer is reached through a weak reference,
 * so each callback first checks it and does nothing for the layer once it has been collected.
 */
package com.vallania.sdk.flow.components.video.template;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.RenderGoneWebViewClient;

import java.lang.ref.WeakReference;

public final class Template1210WebViewClient extends RenderGoneWebViewClient {
    /**
     * The reference is weak so the WebView, which holds this client, does not keep the layer alive
     * after release.
     */
    public final WeakReference<WebViewTemplateLayer> layerRef;

    public Template1210WebViewClient(WebViewTemplateLayer layer) {
        super();
        this.layerRef = new WeakReference<>(layer);
    }

    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) return false;
        String u = url.toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("about:");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (isHttpUrl(url)) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        // Any other scheme, such as tel: or intent:, is logged and consumed, so nothing loads and
        // no other app is started from here.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("Template1210Layer.EmbeddedBrowser swallow non-http scheme: ", url));
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL falls back to the WebView's default loading; otherwise both
        // overloads apply the same scheme rule.
        if (request == null || request.getUrl() == null) return false;
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }


    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            WebViewTemplateLayer l = layerRef.get();
            // The navigation buttons are refreshed after each finished page so their state follows
            // the back and forward history.
            if (l != null) l.updateNavButtons();
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        try {
            WebViewTemplateLayer l = layerRef.get();
            // History changes refresh the buttons as well.
            if (l != null) l.updateNavButtons();
        } catch (Throwable ignored) {
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        super.onRenderProcessGone(view, detail);
        WebViewTemplateLayer l = layerRef.get();
        if (l != null) {
            l.onRenderProcessGone(detail);
        }
        // Returning true tells the WebView that the app has handled the loss of the renderer,
        // which keeps the process from being killed; this holds even when the layer is gone.
        return true;
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        WebViewTemplateLayer l = layerRef.get();
        if (l == null) return;

        boolean isMainFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && request != null && request.isForMainFrame();
        // Failures of subresources such as images or scripts are ignored; only a failed main
        // document can show the error view.
        if (!isMainFrame) return;

        // errCode stays 0 when the error is null.
        int errCode = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null) {
            errCode = error.getErrorCode();
        }
        String url = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && request != null && request.getUrl() != null) {
            url = request.getUrl().toString();
        }
        // For example, a host lookup failure on an https page shows the error view, while
        // ERROR_UNSUPPORTED_SCHEME or a non-http URL is only logged.
        if (errCode != ERROR_UNSUPPORTED_SCHEME && isHttpUrl(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Template1210Layer.EmbeddedBrowser main frame failed code=" + errCode + " url=" + url);
            l.setErrorVisible(true);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Template1210Layer.EmbeddedBrowser ignore scheme nav fail: " + url + " code=" + errCode);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // On API 23 and above the request-based overload handles errors, so returning here keeps
        // one failure from being handled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return;
        WebViewTemplateLayer l = layerRef.get();
        if (l == null) return;
        // The rule is the same as in the newer overload, applied here to the failing URL string.
        if (errorCode != ERROR_UNSUPPORTED_SCHEME && isHttpUrl(failingUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Template1210Layer.EmbeddedBrowser onReceivedError legacy code=" + errorCode + " desc=" + description);
            l.setErrorVisible(true);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,"Template1210Layer.EmbeddedBrowser ignore scheme nav fail(legacy): " + failingUrl + " code=" + errorCode);
        }
    }
}

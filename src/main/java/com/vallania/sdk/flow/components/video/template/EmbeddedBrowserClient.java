/*
 * Keeps the embedded browser of Template1210Layer on web pages and reports its state back to that
 * layer. Navigation to any scheme other than http, https or about: is blocked and only logged,
 * with both shouldOverrideUrlLoading overloads applying the same isHttpUrl rule. Page finishes and
 * history updates refresh the layer's navigation buttons. Main-frame load failures on web URLs
 * show the layer's error view, and render-process death is passed to the layer.
 */
package com.vallania.sdk.flow.components.video.template;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.webview.BaseWebViewClient;

import java.lang.ref.WeakReference;

public final class EmbeddedBrowserClient extends BaseWebViewClient {
    /**
     * Held weakly so the client does not keep the layer alive, which is why each callback fetches
     * it and skips the work when it is null.
     */
    public final WeakReference<Template1210Layer> layerRef;

    public EmbeddedBrowserClient(Template1210Layer layer) {
        layerRef = new WeakReference<>(layer);
    }

    // Only http(s) and about: URLs are loaded in the embedded browser; other schemes are swallowed.
    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("about:");
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the URL itself; returning true tells it the app
        // handled the URL, so a non-web link is dropped with only a log line.
        if (isHttpUrl(url)) {
            return false;
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "Template1210Layer.EmbeddedBrowser swallow non-http scheme: " + url);
        return true;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // With no usable URL, loading is left to the WebView.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Any failure while updating the buttons is swallowed so a page callback cannot throw out
        // of the WebView.
        try {
            Template1210Layer layer = layerRef.get();
            if (layer != null) {
                layer.updateNavigationButtons();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
        // Refreshed here too so back/forward state follows each history change, not only finished
        // loads.
        try {
            Template1210Layer layer = layerRef.get();
            if (layer != null) {
                layer.updateNavigationButtons();
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
        super.onRenderProcessGone(view, detail);
        boolean swallow = true;
        Template1210Layer layer = layerRef.get();
        if (layer != null) {
            layer.onRenderProcessGone(detail);
        }
        // Returning true tells the WebView the app handled the dead renderer, so the app process
        // is not ended along with it.
        return swallow;
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Template1210Layer layer = layerRef.get();
        if (layer == null) {
            return;
        }
        // Only main-frame failures matter: a failed subresource leaves the page usable, and below
        // Lollipop mainFrame is always false.
        boolean mainFrame = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && request != null && request.isForMainFrame();
        if (!mainFrame) {
            return;
        }
        // Below API 23 getErrorCode is unavailable, so code is 0 and the URL check alone decides.
        int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && error != null ? error.getErrorCode() : 0;
        String url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && request != null && request.getUrl() != null
                ? request.getUrl().toString() : null;
        // -10 is the unsupported-scheme error code
        if (code != -10 && isHttpUrl(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Template1210Layer.EmbeddedBrowser main frame failed code=" + code + " url=" + url);
            layer.setErrorVisible(true);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Template1210Layer.EmbeddedBrowser ignore scheme nav fail: " + url + " code=" + code);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        Template1210Layer layer = layerRef.get();
        if (layer == null) {
            return;
        }
        if (errorCode != -10 && isHttpUrl(failingUrl)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Template1210Layer.EmbeddedBrowser onReceivedError legacy code=" + errorCode
                            + " desc=" + description);
            layer.setErrorVisible(true);
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "Template1210Layer.EmbeddedBrowser ignore scheme nav fail(legacy): " + failingUrl
                            + " code=" + errorCode);
        }
    }
}

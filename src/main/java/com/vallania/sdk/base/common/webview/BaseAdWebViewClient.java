package com.vallania.sdk.base.common.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.network.AdResponse;

/**
 * Base client of the SDK's ad web views: decides which navigations are ad clicks, and survives a
 * lost render process. An MRAID web view uses it without a load handler.
 */
public class BaseAdWebViewClient extends WebViewClient {
    /** Handler of the web ad that owns this client; null for MRAID web views. */
    public final AdLoadHandler adView;
    public final AdResponse adResponse;
    /** The ad shows delayed (rewarded): a render crash counts as showing only while resumed. */
    public final boolean delayed;
    public final String baseUrl;
    public volatile boolean resumed = false;

    public BaseAdWebViewClient() {
        this(null, null, false, null);
    }

    public BaseAdWebViewClient(AdLoadHandler adLoadHandler, AdResponse adResponse, boolean delayed, String baseUrl) {
        this.adView = adLoadHandler;
        this.adResponse = adResponse;
        this.delayed = delayed;
        this.baseUrl = baseUrl;
    }

    /**
     * True when a navigation the page asked for is an ad click to report: a web, store or intent
     * URL while the ad is interactive. A navigation of a not yet interactive ad is an automatic
     * redirect: it is reported through checkAuto and not as a click.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url, AdResponse adResponse, boolean interactive) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || "about".equals(scheme) || "javascript".equals(scheme) || "data".equals(scheme)) {
            return false;
        }
        if (!interactive) {
            checkAuto(url);
            return false;
        }
        return true;
    }

    /**
     * For a click message of the page: handled as the page's navigation to the URL would be; true
     * when it was taken as a click.
     */
    public boolean handleClickRedirect(WebView view, String url, AdResponse adResponse, boolean interactive) {
        return shouldOverrideUrlLoading(view, url);
    }

    /**
     * A navigation started without the user: subclasses report it.
     */
    public void checkAuto(String url) {
    }

    /**
     * The crashed web view is removed and destroyed; returning true keeps the app alive.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
            view.destroy();
        }
        return true;
    }
}

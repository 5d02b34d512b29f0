/*
 * Web view client for BannerAdView that fails the banner and informs its listener when the render
 * process is lost.
 */
package com.vallania.sdk.base.common.banner;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.vallania.sdk.base.common.webview.WebClient;
import com.vallania.sdk.base.network.AdResponse;

public final class BannerWebViewClient extends WebClient {

    public final BannerAdView adView;
    public BannerWebViewClient(BannerAdView adView, BannerHolder stateMonitor, AdResponse adResponse, boolean asyncMode){
        super(stateMonitor, adResponse, asyncMode);
        this.adView = adView;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // failed is set first, so the banner reports not ready and ignores later loads; returning
        // true tells the WebView that the app handled the loss.
        adView.failed =true;
        super.onRenderProcessGone(view, detail);
        AdWebViewListener listener = adView.listener;
        if (listener!=null){
            listener.onRenderProcessGone(detail,super.canNotifyListener() && adView.visible);
        }
        return true;
    }

}

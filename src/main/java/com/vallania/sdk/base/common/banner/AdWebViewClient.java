/*
 * Handles a dead WebView render process for a BannerAdView: it marks the view failed, runs the
 * base client's handling, then tells the owner's listener whether the ad was showing.
 */
package com.vallania.sdk.base.common.banner;

import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.vallania.sdk.base.common.webview.BaseWebViewClient;
import com.vallania.sdk.base.network.AdResponse;

/**
 * @Description: 处理 WebView 渲染进程崩溃并通知监听器
 *
 */
public final class AdWebViewClient extends BaseWebViewClient {

    public final BannerAdView owner;

    public AdWebViewClient(BannerAdView owner, AdLoadHandler adLoadHandler,
                    AdResponse adResponse, boolean delayedTimeout, String baseUrl) {
        super(adLoadHandler, adResponse, delayedTimeout, baseUrl);
        this.owner = owner;
    }

    // 当webview的render崩溃
    @Override
    public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
        // 标记失败
        owner.failed = true;
        super.onRenderProcessGone(view, detail);
        if (owner.adWebViewListener != null) {
            // 仅当广告处于展示状态且视图可见时按展示中回调
            boolean isShowingAd = !delayed || resumed;
            boolean isShowing = owner.visible;
            isShowing = isShowingAd && isShowing;
            owner.adWebViewListener.onRenderProcessGone(detail, isShowing);
            // Both branches return true, telling WebView the crash was handled so the app process
            // survives.
            return true;
        }
        return true;
    }
}

/*
 * Handles the end of a page load for the banner ad view. It passes the URL to the listener, marks
 * the impression state ready, then runs two transitions that fire only once. When the view is
 * ready and visible is still false, it sets visible, cancels any pending timeoutTask and calls
 * onAdClosed. When canNotifyListener allows it, the view is ready and loaded is still false, it
 * sets loaded and calls onAdRendered.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.BannerHolder;
import com.vallania.sdk.base.common.banner.RefreshTask;
import com.vallania.sdk.base.common.executor.MainHandler;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public final class PageFinishedTask implements Runnable {
    public final WebClient owner;
    public final String pageUrl;

    public PageFinishedTask(WebClient owner, WebView view, String pageUrl) {
        this.owner = owner;
        this.pageUrl = pageUrl;
    }

    public final void run() {
        BannerHolder holder = this.owner.holder;
        String url = this.pageUrl;
        DeveloperLog.LogD("AdView", "webViewPageFinished");
        AdWebViewListener listener = holder.adView.listener;
        if (listener != null) {
            listener.onPageFinished(url);
        }

        holder.adView.impressionState.setReady(true);
        BannerAdView adView;
        if ((adView = holder.adView).isReady() && !adView.visible) {
            adView.visible = true;
            MainHandler mainHandler = MainThread.mainHandler;
            RefreshTask timeoutTask;
            // Removing the posted timeout keeps it from running now that the page is ready; a null
            // task means none was scheduled.
            if((timeoutTask = adView.timeoutTask)!=null){
                mainHandler.handler.removeCallbacks(timeoutTask);
            }
            AdWebViewListener listener2;
            if((listener2 = adView.listener)!=null ){
                listener2.onAdClosed();
            }
        }

        // The loaded flag makes later page-finished calls skip onAdRendered.
        if (holder.adView.canNotifyListener() && (adView = holder.adView).isReady() && !adView.loaded) {
            adView.loaded = true;
            AdWebViewListener renderListener;
            if ((renderListener = adView.listener) != null) {
                renderListener.onAdRendered();
            }
        }

    }
}

/*
 * Reports a URL to the banner ad view's listener through onPageRedirect when a listener is set.
 * The WebView passed to the constructor is not kept, and any exception from the holder chain or
 * the listener is caught and dropped.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerHolder;

public final class PageUrlTask implements Runnable {
    public final WebClient owner;
    public final String url;

    public PageUrlTask(WebClient owner, WebView view, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        try {
            BannerHolder holder = this.owner.holder;
            String url = this.url;
            AdWebViewListener listener = holder.adView.listener;
            if (listener != null) {
                listener.onPageRedirect(url);
            }
        } catch (Exception e) {
        }
    }
}

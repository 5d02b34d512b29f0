/*
 * Reports a URL to the banner ad view's listener through onPageStarted when a listener is set. Any
 * exception along the owner, holder, ad view and listener chain is caught and dropped, so run does
 * not pass it on.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerHolder;

public final class PageErrorTask implements Runnable {
    public final WebClient owner;
    public final String url;

    public PageErrorTask(WebClient owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public final void run() {
        try {
            BannerHolder holder = this.owner.holder;
            String url = this.url;
            AdWebViewListener listener;
            if ((listener = holder.adView.listener) != null) {
                listener.onPageStarted(url);
            }

        } catch (Exception e) {
        }
    }
}

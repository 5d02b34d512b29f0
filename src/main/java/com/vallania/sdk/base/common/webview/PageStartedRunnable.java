/*
 * Forwards the URL of a page that started loading to the banner's web-view listener at run time. A
 * null listener is skipped, and any exception from the lookup or the callback is swallowed.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class PageStartedRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final String url;

    /**
     * The WebView argument is not kept.
     */
    public PageStartedRunnable(final BaseWebViewClient webViewClient, final WebView view, final String url) {
        this.owner = webViewClient;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            AdWebViewListener listener = owner.adView.bannerView.adWebViewListener;
            if (listener != null) {
                listener.onPageStarted(url);
            }
        } catch (Exception ignore) {
            // listener failures are ignored
        }
    }
}

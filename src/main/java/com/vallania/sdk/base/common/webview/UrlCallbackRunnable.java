/*
 * Passes a changed URL to the banner's web-view listener through onUrlChanged at run time. The
 * listener is read through the client's ad view, a null listener is skipped, and exceptions are
 * swallowed.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class UrlCallbackRunnable implements Runnable {

    public final BaseWebViewClient owner;
    public final String url;

    public UrlCallbackRunnable(final BaseWebViewClient webViewClient, final String url) {
        this.owner = webViewClient;
        this.url = url;
    }

    @Override
    public final void run() {
        try {
            AdWebViewListener listener = owner.adView.bannerView.adWebViewListener;
            if (listener != null) {
                listener.onUrlChanged(url);
            }
        } catch (Exception ignore) {
            // listener failures are ignored
        }
    }
}

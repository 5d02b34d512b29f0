/*
 * Calls onAdExpired on the banner's web-view listener, which is looked up through the client's ad
 * view at run time. A null listener is skipped, and any exception from the lookup or the callback
 * is swallowed.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.AdLoadHandler;
import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class PageCallbackRunnable implements Runnable {

    public final BaseWebViewClient owner;

    public PageCallbackRunnable(final BaseWebViewClient webViewClient) {
        this.owner = webViewClient;
    }

    @Override
    public final void run() {
        try {
            AdWebViewListener listener = owner.adView.bannerView.adWebViewListener;
            if (listener != null) {
                listener.onAdExpired();
            }
        } catch (Exception ignore) {
            // listener failures are ignored
        }
    }
}

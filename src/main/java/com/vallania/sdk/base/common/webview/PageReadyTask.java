/*
 * Calls onReady on the banner ad view's listener when one is set, dropping any exception raised
 * along the owner-to-listener chain.
 */
package com.vallania.sdk.base.common.webview;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public final class PageReadyTask implements Runnable {
    public final WebClient owner;

    public PageReadyTask(WebClient owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            AdWebViewListener listener;
            if ((listener = this.owner.holder.adView.listener) != null) {
                listener.onReady();
            }

        } catch (Exception e) {
        }
    }
}

/*
 * Runnable that destroys the host's web view and then clears the reference. Any exception is
 * swallowed, and the reference stays set if destroy throws.
 */
package com.vallania.sdk.base.common.mraid;

public final class WebViewDestroyTask implements Runnable{
    public final MraidAdView host;
    public WebViewDestroyTask(MraidAdView adView){
        this.host = adView;
    }


    @Override
    public final void run() {
        try {
            host.webView.destroy();
            host.webView = null;
        } catch (Exception e) {
            // no op
        }

    }
}

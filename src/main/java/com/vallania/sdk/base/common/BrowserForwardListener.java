package com.vallania.sdk.base.common;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * An OnClickListener that tells the DravivanBrowser to move forward to the next
 * page.
 */
public final class BrowserForwardListener implements OnClickListener {
    public final DravivanBrowser browser;

    public BrowserForwardListener(final DravivanBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onClick(final View view) {
        // With no forward history the click does nothing.
        if (this.browser.webView.canGoForward()) {
            this.browser.webView.goForward();
        }
    }
}

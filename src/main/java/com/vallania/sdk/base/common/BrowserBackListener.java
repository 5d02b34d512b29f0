package com.vallania.sdk.base.common;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * An OnClickListener that tells the DravivanBrowser to go back to the previous
 * page.
 */
public final class BrowserBackListener implements OnClickListener {
    public final DravivanBrowser browser;

    public BrowserBackListener(final DravivanBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onClick(final View view) {
        // On the first page in history the click does nothing, and the browser stays open.
        if (this.browser.webView.canGoBack()) {
            this.browser.webView.goBack();
        }
    }
}

package com.vallania.sdk.base.common;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * An OnClickListener that tells the DravivanBrowser to reload the current
 * page.
 */
public final class BrowserReloadListener implements OnClickListener {
    public final DravivanBrowser browser;

    public BrowserReloadListener(final DravivanBrowser browser) {
        this.browser = browser;
    }

    @Override
    public final void onClick(final View view) {
        // Reloads the current URL on every click, with no check of load state.
        this.browser.webView.reload();
    }
}

package com.vallania.sdk.base.common;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * An OnClickListener that tells the DravivanBrowser to close itself.
 */
public final class BrowserCloseListener implements OnClickListener{
    public final DravivanBrowser browser;

    public BrowserCloseListener(final DravivanBrowser browser) {
        this.browser = browser;
    }

    @Override
    public void onClick(final View view) {
        // Closes the browser activity whatever page or history it holds.
        this.browser.finish();
    }
}

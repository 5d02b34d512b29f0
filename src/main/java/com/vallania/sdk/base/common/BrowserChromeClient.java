/*
 * Mirrors WebView load progress onto the DravivanBrowser. The title shows the page URL at 100 and
 * "Loading..." before that, and the window progress bar is updated only when enabled.
 */
package com.vallania.sdk.base.common;

import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class BrowserChromeClient extends WebChromeClient {
    public final DravivanBrowser browser;


    public BrowserChromeClient(final DravivanBrowser browser) {
        super();
        this.browser = browser;
    }

    @Override
    public void onProgressChanged(final WebView view, final int progress) {
	     /* Display the page loading progress. */
        if (progress == 100) {
            this.browser.setTitle(view.getUrl());
        } else {
            this.browser.setTitle("Loading...");
        }

        if (this.browser.progressEnabled &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Window progress runs from 0 to 10000, so WebView's 0-100 is scaled by 100; 45
            // becomes 4500.
            this.browser.setProgress(progress * 100);
        }
    }
}

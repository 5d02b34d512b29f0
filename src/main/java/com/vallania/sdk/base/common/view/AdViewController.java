/*
 * Declares what a controller of an ad view offers callers: listener wiring, access to the view and
 * its WebView, expanded and ready queries, URL loading, showing, closing and release.
 */
package com.vallania.sdk.base.common.view;

import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public interface AdViewController {

    void setAdWebViewListener(AdWebViewListener listener);

    View getAdView();

    WebView getWebView();

    boolean isExpanded();

    boolean isReady();

    void release();
    void loadUrl(String baseUrl);

    void close();

    void show();
}

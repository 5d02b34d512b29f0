/*
 * Contract for a component that hosts an ad, exposing both its root view and WebView, loading
 * URLs, reporting through a listener and moving through show, pause and destroy. Implementations
 * also report whether they are expanded or attached.
 */
package com.vallania.sdk.base.common.view;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public interface AdViewHost {
    void loadUrl(String url);

    void setAdWebViewListener(AdWebViewListener adWebViewListener);

    View getAdView();

    WebView getWebView();

    void pause();

    boolean isExpanded();

    void show();

    /**
     * Requested orientation of the ad; unspecified by default.
     */
    default int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    void destroy();

    void onAdReady();

    boolean isAttached();
}

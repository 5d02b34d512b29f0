/*
 * Contract for an ad shown in a WebView. A host loads it through loadAd or loadUrl and drives it
 * with show, pause, resume and destroy. The default methods map AdViewHost's attached and expanded
 * queries onto isReady and isShowing.
 */
package com.vallania.sdk.base.common.view;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;

public interface AdWebViewController extends AdViewHost {

    // AdViewHost's names (2.0.5.1's router): attached is ready, expanded is showing.
    default boolean isAttached() { return isReady(); }

    default boolean isExpanded() { return isShowing(); }

    /**
     * Does nothing by default; an implementation overrides it to react when the ad becomes ready.
     */
    default void onAdReady() { }

    View getAdView();

    void setAdWebViewListener(AdWebViewListener listener);

    void loadUrl(String adUrl);

    void destroy();

    boolean isReady();

    WebView getWebView();

    boolean isShowing();

    /**
     * By default the ad states no orientation preference, so a host need not lock the screen
     * unless an implementation overrides this.
     */
    default int getRequestedOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    void loadAd();

    void show();

    void pause();

    /** Resumes a paused ad. */
    default void resume() {
    }
}

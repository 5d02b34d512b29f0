/*
 * Callbacks that a host of a banner web view receives about page loading, request results,
 * readiness, load failures, loss of the render process, and user actions such as clicks, closing
 * and redirects.
 */
package com.vallania.sdk.base.common.banner;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.flow.model.ComponentError;

public interface AdWebViewListener {

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onAdRendered();

    void onPageError(int code, String message, String url);

    void onRequestResult(boolean success, String url, String responseData, int index);

    void onRequestFailed(boolean loaded, String url, String error, int index);

    void onReady();

    void onLoadError(ComponentError error);

    void onLoadErrorWithState(ComponentError error, boolean loaded);

    /**
     * BannerWebViewClient sets notifyListener to its own notify check combined with the banner's
     * visible flag.
     */
    void onRenderProcessGone(RenderProcessGoneDetail detail, boolean notifyListener);

    void onLoadStart();

    void onAdClosed();

    void onAdClick();

    void onPageRedirect(String redirectUrl);

}

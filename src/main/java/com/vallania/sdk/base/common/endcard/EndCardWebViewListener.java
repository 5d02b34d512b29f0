/*
 * Adapts the generic AdWebViewListener callbacks to end-card method names: each default override
 * forwards to one or two end-card methods, so an implementer writes only those. Failure callbacks
 * go to a load-error path and a show-failed path, and a click fires onAdClick and then onIdle. The
 * expiry, report, record and script-error callbacks are no-ops unless overridden.
 */
package com.vallania.sdk.base.common.endcard;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * An end card's web view listener: the AdWebViewListener callbacks arrive here under the end
 * card's own names.
 */
public interface EndCardWebViewListener extends AdWebViewListener {

    void onRequestFailed(boolean isMainFrame, String message, String url, int errorCode);

    void onRequestResult(boolean isMainFrame, String message, String url, int errorCode);

    void onPageError(int primaryError, String certificate, String url);

    void onPageRedirect(String url);

    void onAdClick();

    /** The end card page loaded. */
    void onAdClosed();

    /** The page has MRAID but not the SDK's script. */
    void onReady();

    void onAdRendered();

    void onLoadStart();

    void onLoadError(ComponentError error);

    void onLoadErrorWithState(ComponentError error, boolean render);

    /** The end card was clicked. */
    default void onIdle() {
    }

    /** The end card failed while it was shown. */
    default void onAdShowFailed(ComponentError error, boolean isShowing) {
    }

    @Override
    default void onAdFailed(ComponentError error) {
        onLoadError(error);
    }

    @Override
    default void onAdFailedWithReport(ComponentError error, boolean isShowingAd) {
        // The abstract handler runs first and the optional default hook second, and both get the
        // same showing flag.
        onLoadErrorWithState(error, isShowingAd);
        onAdShowFailed(error, isShowingAd);
    }

    @Override
    default void onAdLoaded() {
        // A loaded page reaches implementers as onAdClosed, not through a separate loaded method.
        onAdClosed();
    }

    @Override
    default void onAdReady() {
        onAdRendered();
    }

    @Override
    default void onAdClicked() {
        onAdClick();
        // onIdle runs after onAdClick; its default is empty, so overriding it adds a second click
        // hook.
        onIdle();
    }

    @Override
    default void onImpression() {
        // An impression is reported through onLoadStart.
        onLoadStart();
    }

    @Override
    default void onUrlChanged(String currentUrl) {
        onPageRedirect(currentUrl);
    }

    @Override
    default void onReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
        onRequestFailed(isMainFrame, description, failingUrl, errorCode);
    }

    @Override
    default void onReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int statusCode) {
        // The HTTP status code travels in the errorCode position of onRequestResult.
        onRequestResult(isMainFrame, description, failingUrl, statusCode);
    }

    @Override
    default void onReceivedSslError(int primaryError, String certificate, String url) {
        onPageError(primaryError, certificate, url);
    }

    /**
     * Expiry is dropped unless an implementer overrides this.
     */
    @Override
    default void onAdExpired() {
    }

    @Override
    default void onReportEvent(boolean ack, String action, String msg, int adType) {
    }

    @Override
    default void onRecordEvent(boolean ack, String action, String msg, int adType) {
    }

    /**
     * Script errors are ignored by default.
     */
    @Override
    default void onJsError(int lineNumber, String message, String scriptId) {
    }
}

/*
 * Adapts the generic AdWebViewListener callbacks to a web component's own method names. Its
 * default methods forward each handled callback, with its arguments unchanged, to an abstract
 * component-named method. Unlike the banner adapter, it routes onAdFailed to onAdLoadFailed and
 * gives no default for onAdLoaded or onUrlChanged. Page start, expiry, report, record and JS error
 * events have empty defaults.
 */
package com.vallania.sdk.base.common.banner;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * A web component's listener (the end card companion): the AdWebViewListener callbacks arrive
 * here under the component's own names.
 */
public interface ComponentListener extends AdWebViewListener {

    void onWebViewReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode);

    void onWebViewReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int errorCode);

    void onWebViewReceivedSSLError(int primaryError, String certificate, String url);

    void onLoadStart();

    void onCheckedAuto(String url);

    /** The ad was clicked. */
    void onCloseRequested();

    /**
     * isShowing carries BannerAdView's reportOnError when that view reports through
     * notifyFailedWithReport.
     */
    void onAdShowFailed(ComponentError error, boolean isShowing);

    /**
     * Reached through onAdFailed; BannerAdView.notifyFailed calls that only for its first failure,
     * because the failed flag latches and is never cleared.
     */
    void onAdLoadFailed(ComponentError error);

    void onAdShown();

    /**
     * No default method in this interface calls it, unlike onLoadStart, which onImpression
     * reaches.
     */
    void trackImpression();

    void onStatusChanged(int status);

    void onMraidPostSupport();

    void onMraidPreSupport();

    @Override
    default void onPageStarted(String accessUrl) {
    }

    @Override
    default void onImpression() {
        onLoadStart();
    }

    @Override
    default void onAdReady() {
        onAdShown();
    }

    /**
     * A click reported by the web view arrives under the close-request name.
     */
    @Override
    default void onAdClicked() {
        onCloseRequested();
    }

    @Override
    default void onAdFailed(ComponentError error) {
        onAdLoadFailed(error);
    }

    @Override
    default void onAdFailedWithReport(ComponentError error, boolean isShowingAd) {
        onAdShowFailed(error, isShowingAd);
    }

    @Override
    default void onReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
        onWebViewReceivedError(isMainFrame, description, failingUrl, errorCode);
    }

    @Override
    default void onReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int statusCode) {
        onWebViewReceivedHttpError(isMainFrame, description, failingUrl, statusCode);
    }

    @Override
    default void onReceivedSslError(int primaryError, String certificate, String url) {
        onWebViewReceivedSSLError(primaryError, certificate, url);
    }

    @Override
    default void onAdExpired() {
    }

    @Override
    default void onReportEvent(boolean ack, String action, String msg, int adType) {
    }

    @Override
    default void onRecordEvent(boolean ack, String action, String msg, int adType) {
    }

    @Override
    default void onJsError(int lineNumber, String message, String scriptId) {
    }
}

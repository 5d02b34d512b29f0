/*
 * Adapts the generic AdWebViewListener callbacks to a banner presenter's own method names. Each
 * default method here forwards one callback, with its arguments unchanged, to an abstract
 * banner-named method, so an implementer supplies only those. Two MRAID state callbacks share one
 * target, and the two support callbacks feed the pre- and post-support methods. Page start,
 * expiry, report, record and JS error events have empty defaults and are dropped unless
 * overridden.
 */
package com.vallania.sdk.base.common.banner;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * Listener of a banner's web page (the banner presenter): the web view callbacks of
 * AdWebViewListener arrive here under the banner's own names.
 */
public interface BannerPageListener extends AdWebViewListener {

    /**
     * Reached through onImpression, which BannerAdView.loadBaseUrl calls before the WebView load
     * starts, so it fires even when that load then fails.
     */
    void onLoadStart();

    void onCheckedAuto(String url);

    void onInvalidMraid();

    void onAdsStartClicked();

    void onMraidPreSupport();

    void onMraidPostSupport();

    /**
     * Reached through onAdFailedWithReport; when BannerAdView.notifyFailedWithReport reports,
     * isShowing carries that view's reportOnError field.
     */
    void callbackAdShowFailed(ComponentError error, boolean isShowing);

    void callbackAdLoad();

    void callbackAdShow();

    /**
     * Gets the current URL from onUrlChanged, so every URL change the web view reports arrives
     * here as a click.
     */
    void callbackAdClick(String clickUrl);

    void onWebViewReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode);

    void onWebViewReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int errorCode);

    void onWebViewReceivedSSLError(int primaryError, String certificate, String url);

    /**
     * Both onStateChanged and onPageChanged forward here with the same int, so an implementer
     * cannot tell which one fired.
     */
    void onMraidStateChanged(int state);

    /** The MRAID view state changed (1 loading ... 5 hidden). */
    default void onStateChanged(int state) {
        onMraidStateChanged(state);
    }

    default void onPageChanged(int state) {
        onMraidStateChanged(state);
    }

    /** The page loaded the SDK's MRAID script. */
    default void onResourceAvailable() {
        onMraidPostSupport();
    }

    /** The page says it supports MRAID but has not loaded the SDK's script yet. */
    default void onResourceMissing() {
        onMraidPreSupport();
    }

    @Override
    default void onPageStarted(String accessUrl) {
    }

    /** The ad page starts loading. */
    @Override
    default void onImpression() {
        onLoadStart();
    }

    @Override
    default void onAdLoaded() {
        callbackAdLoad();
    }

    @Override
    default void onAdReady() {
        callbackAdShow();
    }

    @Override
    default void onAdClicked() {
        onAdsStartClicked();
    }

    @Override
    default void onUrlChanged(String currentUrl) {
        callbackAdClick(currentUrl);
    }

    @Override
    default void onAdFailedWithReport(ComponentError error, boolean isShowingAd) {
        callbackAdShowFailed(error, isShowingAd);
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

    @Override
    default void onReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
        onWebViewReceivedError(isMainFrame, description, failingUrl, errorCode);
    }

    @Override
    default void onReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int statusCode) {
        // Only the name changes; the HTTP status code arrives as errorCode.
        onWebViewReceivedHttpError(isMainFrame, description, failingUrl, statusCode);
    }

    @Override
    default void onReceivedSslError(int primaryError, String certificate, String url) {
        onWebViewReceivedSSLError(primaryError, certificate, url);
    }
}

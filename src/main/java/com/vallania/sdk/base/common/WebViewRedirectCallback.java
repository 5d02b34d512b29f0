package com.vallania.sdk.base.common;

/** Receives the result of a WebView redirect (null when it stopped before loading). */
public interface WebViewRedirectCallback {
    void onResult(RedirectResult result);
}

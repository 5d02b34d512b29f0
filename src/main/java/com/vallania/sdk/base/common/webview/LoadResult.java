package com.vallania.sdk.base.common.webview;

/**
 * Outcome of loading ad markup into a web view (SdkUtil.loadWebView).
 */
public enum LoadResult {
    SUCCESS("success"),
    NULL_DATA("data is null"),
    INVALID_DATA("data is not base64"),
    EXCEPTION("load exception");

    public final String message;

    LoadResult(String message) {
        this.message = message;
    }
}

/*
 * Receives the outcome of a click URL: the URL with its action when handled, otherwise the
 * fallback URL.
 */
package com.vallania.sdk.base.common;

public interface UrlCallback {
    void onUrlHandled(String str, ClickAction clickAction);

    void onUrlFallback(String url, ClickAction action);
}

package com.vallania.sdk.flow.api;

/**
 * Receives the final click URL once ClickHandlerApiProvider has followed its redirects (and, for a
 * market URL, asked for the inline-install URL). Not base.common.UrlResolveCallback, which is
 * UrlHandler's failure callback of another version.
 */
public interface UrlResolveCallback {
    void onResolved(String resolvedUrl);
}

/*
 * Takes the result of following redirects for one click URL, records the redirect status and
 * whether redirects ran in a webview into the shared params, and forwards the final URL, or the
 * original clickUrl when the result is null.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.RedirectCallback;
import com.vallania.sdk.base.common.RedirectResult;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class RedirectResultCallback implements RedirectCallback {
    public final String clickUrl;
    public final HashMap params;
    public final WeakReference contextRef;
    public final UrlResolveCallback callback;
    public RedirectResultCallback(ClickHandlerApiProvider provider, String clickUrl, HashMap params, WeakReference contextRef, UrlResolveCallback callback) {
        this.clickUrl = clickUrl;
        this.params = params;
        this.contextRef = contextRef;
        this.callback = callback;
    }
    @Override
    public final void onRedirect(RedirectResult redirectResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, start Resolved Url, finished. result = " + redirectResult);
        String finalUrl = clickUrl;
        if (redirectResult != null) {
            params.put("click_url_redirect_status", redirectResult.redirectStatus);
            params.put("click_url_redirect_in_webview", redirectResult.redirectInWebView);
            finalUrl = redirectResult.finalUrl;
            // Only a positive status caches the final URL under clickUrl; a cleared context
            // reference makes saveCacheUrl log and skip. SpecialUrlHandleListener reads this
            // status key from its params to fill the ClickResult.
            if (redirectResult.redirectStatus > 0) {
                ClickHandlerApiProvider.saveCacheUrl((ComponentContext) contextRef.get(), clickUrl, finalUrl);
            }
        }
        callback.onResolved(finalUrl);
    }
}

/*
 * Failure callback for resolving one URL on behalf of a UrlHandler2: it clears the owner's
 * pending-redirect flag and sends the original URL down the owner's fallback path.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class UrlHandler {
    public final Context context;
    public final UrlHandler2 urlHandler;
    public final String url;

    public UrlHandler(UrlHandler2 urlHandler, Context context, String url) {
        this.urlHandler = urlHandler;
        this.context = context;
        this.url = url;
    }

    public final void onResolveFailed(String failMessage, Exception exception) {
        // The flag is cleared before the fallback runs, so handleFallback sees no redirect in
        // progress.
        urlHandler.redirectPending = false;
        urlHandler.handleFallback(url, null);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, failed message = ".concat(failMessage));
    }


}

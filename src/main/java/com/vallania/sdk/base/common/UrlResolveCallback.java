/*
 * The failure path for redirect resolution started by UrlHandler.handleUrl. onResolveFailed clears
 * the handler's redirecting flag and then opens the landing page with no last action, so any
 * fallback reports NOOP.
 */
package com.vallania.sdk.base.common;

import android.content.Context;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * RedirectResolveTask 解析链接失败时的回调
 *
 */
public final class UrlResolveCallback {
    public final Context context;
    public final String url;
    public final UrlHandler handler;

    public UrlResolveCallback(UrlHandler in_handler, Context in_context, String in_url) {
        handler = in_handler;
        context = in_context;
        url = in_url;
    }

    public final void onResolveFailed(String failedMessage, Exception e) {
        handler.redirecting = false;
        handler.openLandingPage(url, null);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url, failed message = ".concat(failedMessage));
    }
}

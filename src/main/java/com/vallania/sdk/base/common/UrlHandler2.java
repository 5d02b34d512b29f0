/*
 * Routes an ad click URL to the first ClickAction in the resolve state's ordered set that can
 * handle it, and reports the result through UrlCallback. handleUrl opens a preset final URL, or
 * opens the given URL directly when redirects are disabled. Otherwise it starts
 * UrlRedirectResolveTask and passes a UrlHandler that holds this instance. openUrl tries matching
 * actions in turn. When none succeeds, handleFallback tries the landing page in the native browser
 * and otherwise reports onUrlFallback.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.ObjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class UrlHandler2 {
    public static final NoOpListener noOpListener = new NoOpListener();
    public static final UrlFallbackListener defaultUrlHandler = new UrlFallbackListener();

    /**
     * Optional extras read by key: finalUrl, redirectTimes, redirectTimeOut, defaultUrl and
     * landingPageUrl.
     */
    public final HashMap params;
    /**
     * Iteration follows insertion order, so earlier actions take precedence over later ones that
     * also match.
     */
    public final LinkedHashSet<ClickAction> handlers;
    public final UrlCallback callback;
    public final UrlFallbackListener fallbackListener;

    public boolean handled;
    /**
     * Set once redirect resolution starts; while true, openUrl does not report onUrlHandled.
     */
    public boolean redirectPending;

    public UrlHandler2(UrlResolveState state) {
        this.handlers = state.urlSet;
        this.callback = state.listener;
        this.fallbackListener = state.handler;
        this.handled = false;
        this.redirectPending = false;
        this.params = state.extras;
    }

    public final void handleUrl(Context context, String url) {
        String targetUrl = "";
        // A non-empty finalUrl skips redirect resolution and ignores the url argument.
        if (this.params != null) targetUrl = (String) this.params.get("finalUrl");
        if (!TextUtils.isEmpty(targetUrl)) {
            openUrl(context, targetUrl, this.params);
        } else {
            if (TextUtils.isEmpty(url)) {
                handleFallback(url, null);
                return;
            }
            int redirectTimes = 10;
            // Defaults to 10 when the value is absent or not convertible; zero or a negative count
            // opens the URL without resolving it.
            if (this.params != null) redirectTimes = ObjectUtil.toInt(this.params.get("redirectTimes"), 10);
            if (redirectTimes <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, not Resolved Url, handle directly");
                openUrl(context, url, this.params);
                return;
            }
            Object timeOutValue = this.params != null ? this.params.get("redirectTimeOut") : null;
            // The timeout defaults to 1000. A Long is used as is and a String is parsed as an int,
            // so "2500" gives 2500. Any other type, or a string that fails to parse, keeps 1000.
            long timeout = 1000;
            if(timeOutValue != null) {
                try {

                    if(timeOutValue instanceof Long) {
                        timeout = (long)timeOutValue;
                    } else if(timeOutValue instanceof String) {
                        timeout = Integer.parseInt((String)timeOutValue);
                    }
                } catch(Exception ignored) {

                }
            }
            UrlRedirectResolveTask.resolve(url, redirectTimes, timeout, new com.vallania.sdk.base.common.UrlHandler(this, context, url));
            // The flag is set after resolve returns, so it does not cover anything resolve
            // triggers before returning.
            this.redirectPending = true;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url");
        }
    }

    public final void openUrl(Context context, String url, HashMap params) {
        if (TextUtils.isEmpty(url)) {
            handleFallback(url, null);
            return;
        }

        ClickAction lastHandler = ClickAction.NOOP;
        Uri urlUri = Uri.parse(url);
        Iterator iterator = this.handlers.iterator();

        while (iterator.hasNext()) {
            ClickAction handler = (ClickAction) iterator.next();
            // An action that throws is skipped and the next matching action is tried. The first
            // action that does not throw ends the loop, whether or not success was reported.
            if (handler.canHandle(urlUri)) {
                try {
                    lastHandler = handler;
                    handler.handle(context, urlUri, this);
                    // Success is reported at most once per instance, and never for the
                    // about-scheme or Dravivan-scheme handlers.
                    if (!this.handled && !this.redirectPending && !ClickAction.IGNORE_ABOUT_SCHEME.equals(handler) && !ClickAction.HANDLE_DRAVIVAN_SCHEME.equals(handler)) {
                        String actualUrl = urlUri.toString();
                        if (handler == ClickAction.OPEN_DEFAULT_URL) {
                            // For the default-URL action, the reported URL is the defaultUrl extra
                            // rather than the parsed URL.
                            actualUrl = (String) params.get("defaultUrl");
                        }

                        this.callback.onUrlHandled(actualUrl, lastHandler);
                        this.handled = true;
                    }
                    return;
                } catch (Exception exception) {
                    // try the next matching handler
                }
            }
        }
        // This is reached when no action matched, or when every matching action threw. In the
        // second case, lastHandler is the last action that threw.
        handleFallback(url, lastHandler);
    }

    public final void handleFallback(String url, ClickAction lastHandler) {
        boolean handled = false;
        String landingPageUrl = null;

        // The landing page is opened with the holder's context rather than the caller's. A success
        // here calls onUrlHandled regardless of the handled flag.
        if (this.params != null && this.params.containsKey("landingPageUrl")) {
            landingPageUrl = (String) this.params.get("landingPageUrl");
        }
        if (!TextUtils.isEmpty(landingPageUrl)) {
            Context context = AppContextHolder.getInstance().getContext();
            Uri urlUri = Uri.parse(landingPageUrl);

            try {
                ClickAction landingPage = ClickAction.OPEN_NATIVE_BROWSER;
                landingPage.handle(context, urlUri, this);
                this.callback.onUrlHandled(landingPageUrl, landingPage);
                handled = true;
            } catch (Exception exception) {
                handled = false;
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " landingPageUrl  click result " + handled);
        if (handled) {
            return;
        }
        // A null handler, as passed for empty URLs, is reported as NOOP.
        if (lastHandler == null) {
            lastHandler = ClickAction.NOOP;
        }
        this.callback.onUrlFallback(url, lastHandler);
    }
}

/*
 * Routes a URL through an ordered set of UrlAction handlers taken from a ClickChainConfig,
 * stopping at the first action whose canHandle accepts the parsed Uri and whose handle call does
 * not throw. Each action receives this instance, so it can set the shared handled flag itself.
 * When the url is empty or no action completes, tryLandingPage tries the "landingPageUrl" entry of
 * extras with the native browser action, and otherwise reports the url to the listener together
 * with the last action that threw, or NOOP.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class UrlHandler {
    public static final DefaultUrlResolver defaultResolver;

    static {
        defaultResolver = new DefaultUrlResolver();
    }

    public static final FallbackUrlResolver fallbackResolver;

    static {
        fallbackResolver = new FallbackUrlResolver();
    }

    /**
     * LinkedHashSet keeps the config's insertion order, so actions are tried in that order and a
     * duplicate entry is tried only once.
     */
    public final LinkedHashSet<UrlAction> handlers;
    public final FallbackUrlResolver fallbackHandler;
    public final DataCallback listener;
    public final HashMap extras;
    /**
     * Actions can set this through the reference passed to handle; nothing here resets it, so once
     * true, later calls return right after the first supporting action runs.
     */
    public boolean handled;

    public UrlHandler(final ClickChainConfig config) {
        this.handlers = config.handlers;
        this.listener = config.listener;
        this.fallbackHandler = config.fallbackHandler;
        this.handled = false;
        this.extras = config.extras;
    }

    public void handleUrl(final Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, destinationUrl is empty");
            // Passing null makes tryLandingPage fall back to NOOP as the reported action.
            tryLandingPage(url, null);
            return;
        }
        //-- 2: url 不为空
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url");
        if(TextUtils.isEmpty(url)) {
            tryLandingPage(url, null);
            return;
        }

        // 尝试处理获取到的 url
        UrlAction lastFailedUrlAction = UrlAction.NOOP;
        // Parsed once and shared by every canHandle and handle call in the loop.
        Uri uri = Uri.parse(url);
        for (final UrlAction urlAction : handlers) {
            // 判断UrlHandler是否可以处理
            boolean isUrlSupport = urlAction.canHandle(uri);
            if (!isUrlSupport) {
                //UrlHandler不支持该协议URL
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + urlAction + "  but not support");
                continue;
            }
            //UrlHandler支持该协议URL
            try {
                // 调用handle()打开url
                urlAction.handle(context, uri, this );

                // An action that marked the click handled itself ends the chain here, without a
                // listener call from this method.
                if (handled) return;

                // The about and dravivan scheme actions end the loop without notifying the listener
                // or setting handled.
                if (!UrlAction.IGNORE_ABOUT_SCHEME.equals(urlAction)
                        && !UrlAction.HANDLE_DRAVIVAN_SCHEME.equals(urlAction)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + urlAction + "  success, " + urlAction.actionUrl);
                    listener.notifyFailure(urlAction.actionUrl, urlAction);
                    handled = true;
                }
                // Any supporting action that does not throw ends the loop, whether or not the
                // listener was called.
                return;
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + urlAction + "  failed, e" + e);
            }
            // Only thrown actions reach this line, since unsupported ones skip via continue; with
            // A unsupported, B throwing and C throwing, C is the one reported.
            lastFailedUrlAction = urlAction;
        }

        // 所有UrlHandler都无法处理
        tryLandingPage(url, lastFailedUrlAction);
        return;
    }


    public void tryLandingPage(final String url, UrlAction actionUrl) {
        boolean clickSuccess = false;
        //handle landingPageUrl scheme
        if (null != extras && extras.containsKey("landingPageUrl")) {
            String landingPageUrl = (String) extras.get("landingPageUrl");
            if (!TextUtils.isEmpty(landingPageUrl)) {
                // No caller context is passed in, so the application context is used to open the
                // landing page.
                Context context = AppContextHolder.getInstance().getAppContext();
                Uri uri4LandingPage = Uri.parse(landingPageUrl);
                try {
                    //fallback
                    UrlAction fallbackAction = UrlAction.OPEN_NATIVE_BROWSER;
                    fallbackAction.handle(context, uri4LandingPage, this);
                    // 打开 landPage  成功
                    listener.notifyFailure(landingPageUrl, fallbackAction);
                    // Set only when handle returns normally; an exception is swallowed and leaves
                    // it false so the url is reported below instead.
                    clickSuccess = true;
                } catch (Exception e) {
                    //empty
                }
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " landingPageUrl  click result "+clickSuccess);
        if(clickSuccess) return;
        if(actionUrl == null) actionUrl = UrlAction.NOOP;
        listener.notifySuccess(url , actionUrl);
    }

}

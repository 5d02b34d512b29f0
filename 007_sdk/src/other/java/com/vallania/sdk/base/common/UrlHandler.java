/*
 * Resolves an ad click URL by passing it through an ordered set of UrlAction handlers and
 * reporting the outcome to a result listener. handleClickUrl stops at the first handler that
 * accepts the URL and handles it without throwing. A handler can throw UrlReplaceException to have
 * the click retried once with a replacement URL. If nothing succeeds, handleLandingFallback tries
 * to open a landingPageUrl from the extras in the native browser, and otherwise reports failure.
 * All configuration comes from a UrlHandlerBuilder; firstSuccess is the only field that changes
 * after construction.
 */
package com.vallania.sdk.base.common;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.exception.UrlReplaceException;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.LinkedHashSet;

public final class UrlHandler {
    public static final FallbackHandler DEFAULT_FALLBACK_HANDLER = new FallbackHandler();
    public static final DefaultUrlHandlerCallback DEFAULT_CALLBACK = new DefaultUrlHandlerCallback();

    // region Public

    /**
     * 依次尝试handle url，直到第一个handler可以命中了，就返回true，否则都handle不了就返回false
     */
    public boolean handleClickUrl(Context context, String url, boolean fromReplacedUrl) {
        // An empty URL goes straight to the fallback with no failed action, which the fallback
        // turns into NOOP.
        if (TextUtils.isEmpty(url)) {
            handleLandingFallback(url, null, fromReplacedUrl);
            return false;
        }
        boolean b = true;
        UrlAction resultUrlAction = UrlAction.NOOP;
        Uri uri = Uri.parse(url);
        for (final UrlAction urlAction : handlers) {
            if (urlAction.shouldTryHandlingUrl(uri)) {
                try {
                    // b is never changed, so every handler receives true; after the call, the
                    // action's handleUrl field is read as the URL it actually handled.
                    urlAction.handleUrl(this, context, uri, b, userAgent);
                    // Only the first success on a given UrlHandler reaches onHandled; later
                    // successful clicks still return true but report nothing, because firstSuccess
                    // is never reset.
                    if (!firstSuccess) {
                        String handledUrl = urlAction.handleUrl;
                        VallaniaLog.log(CUSTOM, "UrlHandler, handle " + urlAction + "  success, " + handledUrl);
                        HandleResult handleResult = new HandleResult(handledUrl, urlAction);
                        handleResult.fromReplacedUrl = fromReplacedUrl;
                        resultListener.onHandled(handleResult);
                        firstSuccess = true;
                    }
                    return true;
                } catch (Exception e) {
                    VallaniaLog.log(CUSTOM, "UrlHandler, handle " + urlAction + "  failed, e" + e);
                    if (e instanceof UrlReplaceException) {
                        String replacedUrl = ((UrlReplaceException) e).replacedUrl;
                        VallaniaLog.log(CUSTOM, "UrlHandler, handle with UrlReplaceException, replace clickUrl, fromReplacedUrl = " + fromReplacedUrl + "  replacedUrl = " + replacedUrl);
                        // Replacement goes one level deep: the retry passes fromReplacedUrl=true,
                        // so a second UrlReplaceException moves on to the next handler instead of
                        // recursing again.
                        if (!fromReplacedUrl && !TextUtils.isEmpty(replacedUrl))
                            return handleClickUrl(context,replacedUrl,true);
                    }
                    // The last handler that threw is remembered so that the fallback's failure
                    // report names it.
                    resultUrlAction = urlAction;
                }
            } else {
                VallaniaLog.log(CUSTOM, "UrlHandler, handle " + urlAction + "  but not support");
            }
        }
        handleLandingFallback(url, resultUrlAction, fromReplacedUrl);
        return false;
    }

    /**
     * landingPage fallback，试试打开浏览器,如果打开失败了，没办法了，直接callback
     */
    public void handleLandingFallback(String url, UrlAction resultAction, boolean fromReplacedUrl) {
        String landingUrl;
        boolean handledLandingPage = false;
        // A landing page is tried only when extras hold a non-empty landingPageUrl; any Throwable
        // while opening it counts as not handled.
        if (this.extras != null && this.extras.containsKey("landingPageUrl")) {
            landingUrl = (String)this.extras.get("landingPageUrl");
            if (!TextUtils.isEmpty(landingUrl)) {
                Context context = AppContextHolder.getInstance().getAppContext();
                Uri uri = Uri.parse(landingUrl);
                try {
                    UrlAction.OPEN_NATIVE_BROWSER.handleUrl(this, context, uri, true, this.userAgent);
                    this.resultListener.onHandled(new HandleResult(landingUrl, UrlAction.OPEN_NATIVE_BROWSER));
                    handledLandingPage = true;
                } catch (Throwable e) {
                    // Opening the browser failed; report the failure below.
                }
            }
        }
        VallaniaLog.log(CUSTOM, " landingPageUrl  click result "+handledLandingPage);
        if (handledLandingPage)
            return;
        // onFailed receives the original URL with a non-null action, NOOP when no handler threw.
        if (resultAction == null)
            resultAction = UrlAction.NOOP;
        HandleResult noOpResult = new HandleResult(url, resultAction, 0);
        noOpResult.fromReplacedUrl = fromReplacedUrl;
        this.resultListener.onFailed(noOpResult);
    }

    // endregion

    /**
     * 依次尝试处理 url 的 UrlAction
     */
    public final LinkedHashSet<UrlAction> handlers;
    /**
     * 处理结果回调
     */
    public final UrlHandlerResultListener resultListener;

    public final FallbackHandler fallbackHandler;

    public final String userAgent;

    /**
     * 第一次的成功的处理
     */
    public boolean firstSuccess;
    /**
     * May be null; only the landingPageUrl key is read from it.
     */
    public final HashMap extras;

    public UrlHandler(UrlHandlerBuilder builder) {
        this.handlers = builder.urlActions;
        this.resultListener = builder.resultListener;
        this.fallbackHandler = builder.fallbackHandler;
        this.userAgent = builder.userAgent;
        this.firstSuccess = false;
        this.extras = builder.extras;
    }
}

/*
 * Routes a URL to the first UrlAction that can handle it, falling back to a configured landing
 * page and then to the listener's onUrlFallback. handleUrl picks the entry path: a preset finalUrl
 * is opened at once, and any other URL is either opened directly or first resolved through
 * RedirectResolveTask with a UrlResolveCallback. openUrlWithActions tries actions in set order,
 * and openLandingPage is the shared last resort. The reported and redirecting flags gate the
 * onUrlHandled call in openUrlWithActions.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.exception.UrlHandlingException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.NumberParser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class UrlHandler {

    public static final NoOpUrlListener defaultListener = new NoOpUrlListener();
    public static final UrlFallbackAction defaultFallback = new UrlFallbackAction();

    // 是否拦截
    public final boolean enabled;

    /**
     * May be null. The keys read are finalUrl, redirectTimes, redirectTimeOut and landingPageUrl.
     */
    public final HashMap params;

    // 用于匹配并处理链接的 Action 列表
    public final LinkedHashSet actions;

    // 处理结果的回调
    public final UrlActionListener listener;

    public final UrlFallbackAction fallback;

    // 用于避免跳转链接后多次回调点击结果
    public boolean reported;

    // 记录是否正在跳转的状态
    public boolean redirecting;


    public UrlHandler(final UrlHandlerOptions options) {
        this.actions = options.actions;
        this.listener = options.listener;
        this.fallback = options.fallback;
        this.enabled = options.enabled;
        this.reported = false;
        this.redirecting = false;
        this.params = options.params;
    }

    public final void handleUrl(final Context context, final String url) {
        String finalUrl = "";
        if(params != null) {
            finalUrl = (String) params.get("finalUrl");
        }
        // A non-empty finalUrl skips resolution and goes straight to openUrlWithActions.
        if (TextUtils.isEmpty(finalUrl)) {
             if (TextUtils.isEmpty(url)) {
                 // With an empty URL, only a configured landing page can open; otherwise the
                 // listener gets onUrlFallback with NOOP.
                 this.openLandingPage(url, null);
             } else {
                 // 获取最大跳转次数，默认为 10 次
                 int maxRedirects = NumberParser.parseInt(params != null ? params.get("redirectTimes") : null, 10);
                 // A redirectTimes of 0 or below disables resolution, and the URL is tried against
                 // the actions at once.
                 if (maxRedirects <= 0) {
                     VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, not Resolved Url, handle directly");
                     this.openUrlWithActions(context, url);
                 } else {
                     // 获取超时时间，默认 1 秒（1000 毫秒）
                     Object temp = params != null ? params.get("redirectTimeOut") : null;
                     // Only a Long or a String value is used. A String "1500" gives 1500 ms, while
                     // an Integer 1500 or any other type keeps 1000.
                     long stayTime = 1000;
                     try {
                         if(temp != null) {
                             if(temp instanceof Long) {
                                 stayTime = (Long)temp;
                             } else if(temp instanceof String) {
                                 stayTime = Integer.parseInt((String) temp);
                             }
                         }
                     } catch (Exception e) {
                         // 解析失败时使用默认超时时间
                     }
                     // redirecting is set after resolution starts. While it is true,
                     // openUrlWithActions skips onUrlHandled; UrlResolveCallback clears it on
                     // failure.
                     RedirectResolveTask.resolveUrl(url, maxRedirects, stayTime, new UrlResolveCallback(this, context, url));
                     this.redirecting = true;
                     VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, start Resolved Url");
                 }
             }
        } else {
            this.openUrlWithActions(context, finalUrl);
        }
    }

    // 解析并尝试执行 UrlHandler 中的 Action
    // 并通过监听回调结果点击结果
    public final boolean openUrlWithActions(final Context context, final String url) {

        // An empty URL never reaches the actions, and the result is false even if the landing page
        // opens.
        if (TextUtils.isEmpty(url)) {
            this.openLandingPage(url, null);
            return false;
        }

        // Stays NOOP when nothing matches; otherwise it holds the last matching action tried,
        // which is passed to the fallback.
        UrlAction lastAction = UrlAction.NOOP;
        final Uri uri = Uri.parse(url);
        // The LinkedHashSet keeps insertion order, so earlier actions win when several match.
        final Iterator it = this.actions.iterator();
        while (it.hasNext()) {
            final UrlAction action = (UrlAction) it.next();
            if (action.matches(uri)) {
                lastAction = action;
                try {
                    action.handle(context, uri, this);

                    // IGNORE_ABOUT_SCHEME、HANDLE_DRAVIVAN_SCHEME
                    // 这两个触发时都没有尝试打开地址，都是自己内部处理
                    if (!this.reported && !this.redirecting &&
                            !UrlAction.IGNORE_ABOUT_SCHEME.equals(action) &&
                            !UrlAction.HANDLE_DRAVIVAN_SCHEME.equals(action)) {
                        // reported limits this call to once per handler.
                        this.listener.onUrlHandled(uri.toString(), action);
                        this.reported = true;
                    }
                    // The first action whose handle does not throw ends the search, even when the
                    // report was skipped.
                    return true;
                } catch (Exception e) {
                    // 如果尝试过程中出错了，就不会执行 finish 状态，
                    // 这个时候继续尝试后续 Action，都失败后打开落地页
                    continue;
                }
            }
        }

        this.openLandingPage(url, lastAction);
        return false;
    }

    public final void openLandingPage(final String url, final UrlAction lastAction) {

        // Opens landingPageUrl from params, not the url argument, which is used only for the
        // fallback.
        boolean urlHandleResult = false;
        if(params != null && params.containsKey("landingPageUrl")) {
            String landingPageUrl = (String) params.get("landingPageUrl");
            if(!TextUtils.isEmpty(landingPageUrl)) {
                Context context = ContextProvider.getInstance().getContext();
                final Uri uri = Uri.parse(landingPageUrl);

                // 尝试打开原生浏览器
                if(UrlAction.OPEN_NATIVE_BROWSER.matches(uri)) {
                     // If the native browser matches but fails, the code goes to the fallback
                     // without trying the in-app browser.
                     try {
                         UrlAction.OPEN_NATIVE_BROWSER.handle(context, uri, this);
                         urlHandleResult = true;
                     } catch (UrlHandlingException e) {
                         urlHandleResult = false;
                     }

                    if (urlHandleResult) {
                        this.listener.onUrlHandled(landingPageUrl, UrlAction.OPEN_NATIVE_BROWSER);
                    }
                } else {
                    // 不能使用原生浏览器时，使用内嵌式浏览器打开
                    try {
                        // Any URI the native browser does not match is opened in the in-app
                        // browser.
                        UrlAction.OPEN_IN_APP_BROWSER.handle(context, uri, this);
                        urlHandleResult = true;
                    } catch (UrlHandlingException e) {
                        urlHandleResult = false;
                    }

                    if (urlHandleResult) {
                        this.listener.onUrlHandled(landingPageUrl, UrlAction.OPEN_IN_APP_BROWSER);
                    }
                }
            }
        }

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " landingPageUrl  click result " + urlHandleResult);
        if (urlHandleResult) {
            return;
        }

        // 不能正常打开链接时回退的处理
        this.listener.onUrlFallback(url, null != lastAction ? lastAction : UrlAction.NOOP);
    }
}

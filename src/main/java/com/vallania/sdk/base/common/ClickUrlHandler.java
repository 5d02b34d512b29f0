/*
 * Routes an ad click URL through an ordered set of UrlAction handlers and reports the outcome to a
 * UrlHandleCallback. handleUrl tries each action that accepts the parsed URI in set order and
 * stops at the first that succeeds. When an action throws UrlReplaceException, it retries once
 * with the replacement URL. If nothing succeeds, openLandingPage tries the "landingPageUrl" from
 * extras in the native or in-app browser, and reports failure only when that also fails.
 */
package com.vallania.sdk.base.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.base.common.exception.UrlReplaceException;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * 点击URL处理器
 * <p>
 * 负责处理广告点击时的URL逻辑，包括处理清单、回退机制等功能。
 * 该类实现了策略模式，支持多种URL处理方式，并在主要处理失败时尝试回退方案。
 */
public final class ClickUrlHandler {
    // 回退处理器
    public static final FallbackUrlHandler FALLBACK_HANDLER;

    // 隐式处理器
    public static final ImplicitUrlHandler IMPLICIT_HANDLER;

    // URL处理器集合：包含所有可处理URL的URL动作
    public final LinkedHashSet<UrlAction> handlers;

    // 事件监听器：用于通知URL处理结果
    public final UrlHandleCallback listener;

    // 回退回调
    public final UrlNavigationHandler unused;

    // 回退URL：处理URL时传给URL动作
    public final String fallbackUrl;

    // 会话标记：标识当前处理器是否已处理URL
    public boolean handled;

    /**
     * Supplies "landingPageUrl" and "effectiveBrowserAgent" to openLandingPage; it may be null, in
     * which case no landing page is tried.
     */
    public final HashMap extras;

    // 静态初始化块：初始化处理器实例
    static {
        IMPLICIT_HANDLER = new ImplicitUrlHandler();
        FALLBACK_HANDLER = new FallbackUrlHandler();
    }


    // 构造函数：使用配置好的处理器构造实例
    public ClickUrlHandler(UrlHandleOptions options) {
        // A LinkedHashSet keeps insertion order, so actions are tried in the configured order.
        this.handlers = options.handlers;
        this.listener = options.fallbackHandler;
        this.unused = options.navigationHandler;
        this.fallbackUrl = options.currentUrl;
        this.handled = false;
        this.extras = options.extras;
    }

    // 处理URL：依次尝试各URL动作，支持递归调用
    public boolean handleUrl(Context context, String url, boolean isReplaceUrl) {
        // An empty URL skips every action and goes straight to the landing-page fallback with no
        // last action.
        if (TextUtils.isEmpty(url)) {
            openLandingPage(url, null, isReplaceUrl);
            return false;
        }

        // Stays NOOP when no accepting action failed, and is replaced by the most recent failing
        // action otherwise.
        UrlAction handler = UrlAction.NOOP;
        // 解析URL
        Uri uri = Uri.parse(url);

        for (UrlAction action : handlers) {
            if (action.shouldTryHandlingUrl(uri)) {
                try {

                    action.handleUrl(this, context, uri, true, fallbackUrl);
                    // 记录处理成功状态
                    if (!handled) {
                        String trackedUrl = action.handleUrl;
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + action + "  success, " + trackedUrl);

                        HandleResult result = new HandleResult(trackedUrl, action);
                        // The result's handled field records whether this URL came from a
                        // replacement.
                        result.handled = isReplaceUrl;

                        listener.onSuccess(result);

                        handled = true;
                    }
                    return true;
                } catch (Exception cause) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + action + "  failed, e" + cause);
                    if (cause instanceof UrlReplaceException) {
                        String replacedUrl = ((UrlReplaceException) cause).replacedUrl;
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle with UrlReplaceException, replace clickUrl, fromReplacedUrl = " + isReplaceUrl + "" + " " + " replacedUrl = " + replacedUrl);
                        // Only one replacement is followed: the recursive call passes true. So if
                        // A is replaced by B and B's handler is replaced by C, C is ignored.
                        if (!isReplaceUrl && !TextUtils.isEmpty(replacedUrl)) {
                            return handleUrl(context, replacedUrl, true);
                        }
                    }
                    // 记录处理器作为最后尝试的失败原因，并继续尝试
                    handler = action;
                    continue;
                }
            }
            //不支持的情况
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, handle " + action + "  but not support");
        }

        // 如果仍未处理，则执行回退逻辑
        openLandingPage(url, handler, isReplaceUrl);
        return false;
    }

    /**
     * The result's handled field again carries isReplaceUrl, so the listener can tell a
     * replaced-URL failure from an original one.
     */
    public void openLandingPage(String originalUrl, UrlAction lastAction, boolean isReplaceUrl) {
        //打开落地页
        boolean opened = false;
        if (null != extras && extras.containsKey("landingPageUrl")) {
            String landingPageUrl = (String) extras.get("landingPageUrl");
            if (!TextUtils.isEmpty(landingPageUrl)) {

                Context context = AppContextHolder.getInstance().getContext();
                Uri uri = Uri.parse(landingPageUrl);
                Object agentValue = extras.get("effectiveBrowserAgent");
                // A missing or non-BrowserAgent value counts as NONE, which uses the in-app
                // browser.
                final VallaNiaAds.BrowserAgent browserAgent = agentValue instanceof VallaNiaAds.BrowserAgent
                        ? (VallaNiaAds.BrowserAgent) agentValue : VallaNiaAds.BrowserAgent.NONE;
                // The native browser is used only when the agent is NATIVE and that action accepts
                // the URI; every other case uses the in-app browser.
                boolean useNativeBrowser = browserAgent == VallaNiaAds.BrowserAgent.NATIVE && UrlAction.OPEN_NATIVE_BROWSER.shouldTryHandlingUrl(uri);
                try {
                    if (useNativeBrowser) {
                        UrlAction.OPEN_NATIVE_BROWSER.handleUrl(this, context, uri, true, fallbackUrl);

                        HandleResult result = new HandleResult(landingPageUrl, UrlAction.OPEN_NATIVE_BROWSER);

                        listener.onSuccess(result);

                    } else {
                        UrlAction.OPEN_IN_APP_BROWSER.handleUrl(this, context, uri, true, fallbackUrl);
                        HandleResult result = new HandleResult(landingPageUrl, UrlAction.OPEN_IN_APP_BROWSER);

                        listener.onSuccess(result);
                    }


                    // Reached only if the chosen browser action did not throw.
                    opened = true;

                } catch (Throwable throwable) {
                    // 打开落地页失败，按未处理继续
                }


            }
        }


        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " landingPageUrl  click result " + opened);

        // A successful landing page was already reported through onSuccess, so no failure is sent.
        if (opened) return;
        if (lastAction == null) {
            lastAction = UrlAction.NOOP;
        }
        HandleResult handled = new HandleResult(originalUrl, lastAction, 0);

        handled.handled = isReplaceUrl;

        listener.onFailed(handled);
    }


}

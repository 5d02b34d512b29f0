/*
 * Handles click requests for the ad held in the component context under "show_ad", picking a path
 * from the method name and reporting a ClickResult through a duration-logging wrapper around the
 * caller's callback. Video, end-card and URL clicks go through handleClickSpecialUrl, which fills
 * an extras map with click coordinates, browser agent and the ad's special URLs and runs a
 * ClickUrlHandler whose outcome SpecialUrlHandleListener reports. The choices click and icon
 * clicks skip that handler and open a browser directly. resolveUrlAndCheckInline follows redirects
 * through UrlResolutionTask, and the component context doubles as a cache of final and
 * inline-install URLs, each stored with an expiry time.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.ClickUrlHandler;
import com.vallania.sdk.base.common.CommonConstants;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.UrlHandleOptions;
import com.vallania.sdk.base.common.UrlResolutionTask;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.cct.CustomTabActivityHelper;
import com.vallania.sdk.base.common.exception.BrowserException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.ClickApiConfig;
import com.vallania.sdk.base.common.util.ActivityLauncher;
import com.vallania.sdk.base.common.webview.InnerWebViewHost;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClickHandlerApiProvider implements ApiProvider {

    /**
     * str is the method name and api.params carries per-call extras; the obj argument is not read.
     * A missing ad ends the call at once, the choices click needs no view context, and every other
     * method first pulls the view context and inner webview host out of params. Exceptions from
     * any branch, including a non-AdResponse under "show_ad" or a null str reaching the switch,
     * land in the outer catch and are reported as a ClickResult carrying the exception text.
     */
    @Override
    public final void execute(String str, Object obj, ComponentIntermediateState api, ComponentContext ctx, boolean isOnUiThread, ApiResultCallback callback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("handle click start, method = ", str));
        final long startTime = System.currentTimeMillis();
        // Every result below goes through callback2, so the cost line is logged before the
        // caller's callback runs, even for early failures.
        final ApiResultCallback callback2 = new ClickDurationLogCallback(startTime, callback);
        try {
            AdResponse adResponse = (AdResponse) ctx.get("show_ad");
            if (adResponse == null) {
                callback2.onResult(new ClickResult("", "handle click method, adResponse is null, methodName = " + str));
                return;
            }
            // The choices click opens the fixed CommonConstants URL with the ad's orientation and
            // does not read params or the ad's own click URLs; a failure is reported with that URL
            // as the first ClickResult argument.
            if (TextUtils.equals(str, "handleDravivanChoicesClick")) {
                try {
                    handleClickDirect(adResponse, CommonConstants.VALLANIA_URL, adResponse.getOrt(), callback2);
                } catch (Exception e) {
                    callback2.onResult(new ClickResult(CommonConstants.VALLANIA_URL, e.toString()));
                }
                return;
            }
            Context context = null;
            InnerWebViewHost host = null;
            // Both values are taken only when they have the expected type and are then removed
            // from the caller's params map, so the map no longer holds a Context or host after
            // this call. A missing or wrongly typed entry leaves the value null, which later falls
            // back to the application context or to no host.
            if (api != null) {
                HashMap params = api.params;
                if (params != null) {
                    Object ctxSource = params.get("view_context");
                    if (ctxSource instanceof Context) {
                        context = (Context) ctxSource;
                        params.remove("view_context");
                    }
                    Object hostI = params.get("inner_web_view_host");
                    if (hostI instanceof InnerWebViewHost) {
                        host = (InnerWebViewHost) hostI;
                        params.remove("inner_web_view_host");
                    }
                }
            }
            if (api != null) {
                try {
                    HashMap params = api.params;
                    if (params != null) {
                        // Copied even when absent, in which case null is put;
                        // resolveUrlAndCheckInline reads this key, uses a true Boolean to pick the
                        // longer redirect timeout, and removes it.
                        ctx.put("click_with_loading", params.get("click_with_loading"));
                    }
                } catch (Throwable t) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider handleCustomParams, e: " + t);
                }
            }
            switch (str) {
                case "handleEndCardClick": {
                    handleEndCardClick(ctx, context, adResponse, callback2);
                    break;
                }
                case "handleVideoClick": {
                    this.handleVideoClick(ctx, context, host, adResponse, callback2);
                    break;
                }
                // A plain URL click passes no inner webview host, so handleClickSpecialUrl does
                // not move the in-app browser action to the front for it.
                case "handleUrlClick": {
                    String clickUrl = null;
                    if (api != null) {
                        HashMap params = api.params;
                        if (params != null) {
                            Object obj2 = params.get("clickUrl");
                            if (obj2 != null && obj2 instanceof String) {
                                clickUrl = (String) obj2;
                            }
                        }
                    }
                    // A non-String clickUrl and an empty one both end here with a failure that
                    // still carries the tap coordinates.
                    if (TextUtils.isEmpty((CharSequence) clickUrl)) {
                        callback2.onResult(createResultWithCoordinates(ctx, "handleUrlClick, but clickUrl is null"));
                        return;
                    }
                    this.handleClickSpecialUrl(ctx, context, null, adResponse, clickUrl, callback2);
                    break;
                }
                case "handleAdChoicesClick": {
                    handleAdChoicesClick(adResponse, callback2);
                    break;
                }
                // Unknown names report "not support method" rather than throwing, so the caller
                // still gets a result.
                default: {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider Unknown method: " + str);
                    callback2.onResult(new ClickResult("", "not support method: " + str));
                    break;
                }
            }
        }
        catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, StringUtils.concat("ClickHandlerApiProvider execute failed: ", str), e);
            callback2.onResult(new ClickResult("", e.toString()));
        }
    }

    /**
     * Ignored while an available inner webview is expanded, with a failure result that keeps the
     * coordinates. Otherwise the video response's click-through URL goes to handleClickSpecialUrl
     * together with the host, so an available host lets the click proceed even when the ad has no
     * other special URL.
     */
    public final void handleVideoClick(ComponentContext ctx, Context context, InnerWebViewHost webViewWarpHost, AdResponse adResponse, ApiResultCallback callback) {
        if (webViewWarpHost != null && webViewWarpHost.isAvailable() && webViewWarpHost.isExpanded()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider handleAdVideoClick ignored: inner webview is expanded");
            callback.onResult(createResultWithCoordinates(ctx, "handleAdVideoClick ignored, inner webview is expanded"));
            return;
        }
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            callback.onResult(createResultWithCoordinates(ctx, "handleAdVideoClick, but videoResponse in adResponse is null"));
            return;
        }
        String clickUrl = videoResponse.getClickThroughUrl();
        if (TextUtils.isEmpty((CharSequence) clickUrl)) {
            callback.onResult(createResultWithCoordinates(ctx, "handleAdVideoClick, but clickUrl in videoResponse is null"));
            return;
        }
        this.handleClickSpecialUrl(ctx, context, webViewWarpHost, adResponse, clickUrl, callback);
    }

    /**
     * Chooses the end-card click URL in three steps: the companion selected by
     * "endcard_companion_index", then the companion from getCompanion, then the video's own
     * click-through URL. For example, index 1 with two companions whose second has a URL uses that
     * URL; index 2 is out of range and falls back, as do a negative index, a null array entry or
     * an empty URL.
     */
    public final void handleEndCardClick(ComponentContext componentContext, Context context, AdResponse adResponse, ApiResultCallback anApiResultCallback) {
        Companion companion;
        String str = null;
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            anApiResultCallback.onResult(createResultWithCoordinates(componentContext, "handleAdEndCardClick, but videoResponse in adResponse is null"));
            return;
        }
        try {
            if (componentContext != null) {
                Object obj = componentContext.get("endcard_companion_index");
                if (obj instanceof Integer) {
                    Companion[] companionArray;
                    int i = (Integer) obj;
                    if (i >= 0 && (companionArray = videoResponse.getCompanions()) != null) {
                        if (i < companionArray.length && (companion = companionArray[i]) != null) {
                            String companionUrl = companion.getClickThroughUrl();
                            if (!TextUtils.isEmpty(companionUrl)) {
                                str = companionUrl;
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable aThrowable) {
            // Any error while reading the index or companions counts as no selection, so the
            // fallback below still runs.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("ClickHandlerApiProvider resolveSelectedCompanionClickUrl failed: ", aThrowable));
            str = null;
        }
        String clickThroughUrl = str;
        if (TextUtils.isEmpty(clickThroughUrl)) {
            clickThroughUrl = videoResponse.getClickThroughUrl();
            companion = videoResponse.getCompanion();
            if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
                clickThroughUrl = companion.getClickThroughUrl();
            }
        }
        if (TextUtils.isEmpty((CharSequence) clickThroughUrl)) {
            anApiResultCallback.onResult(createResultWithCoordinates(componentContext, "handleAdEndCardClick, but clickUrl in companion is null"));
            return;
        }
        // Marks the click as a companion click; configClickSpecialUrl reads and clears this flag
        // and then leaves out the video-level inline-install URL.
        componentContext.put("is_endcard_companion_click", Boolean.TRUE);
        this.handleClickSpecialUrl(componentContext, context, null, adResponse, clickThroughUrl, anApiResultCallback);
    }

    /**
     * Opens a click through the ad's special URLs (inline install, default, deep link, fallback)
     * and, when given, the inner webview. urlSource is handed to the handler as the URL to open
     * and to the listeners as the reported source.
     */
    public final void handleClickSpecialUrl(final ComponentContext ctx, final Context context, final InnerWebViewHost webViewWarpHost, final AdResponse adResponse, String urlSource, ApiResultCallback callback) {
        // falls back to the click-through flow when no special url handles the click
        final ApiResultCallback callback2 = new SpecialUrlResultCallback(this, callback, ctx, context, adResponse, urlSource);
        try {
            HashMap<String, Object> mParams = new HashMap<>();
            // Coordinates read as -1 when the context lacks them; they travel in mParams so the
            // listeners can copy them into the final ClickResult without the context.
            mParams.put("click_x", getClickCoordinate(ctx, "click_x"));
            mParams.put("click_y", getClickCoordinate(ctx, "click_y"));
            // The global browser agent applies only when the ad enables it; otherwise NONE is
            // stored.
            mParams.put("effectiveBrowserAgent", adResponse.isBrowserAgentEnabled() ? VallaNiaAds.getBrowserAgent() : VallaNiaAds.BrowserAgent.NONE);
            mParams.put("clickSrcOrt", adResponse.getOrt());
            if (!TextUtils.isEmpty((CharSequence) adResponse.getClickWebViewSequence())) {
                mParams.put("clickWebViewAction", adResponse.getClickWebViewSequence());
            }
            // bl decides whether the special-URL handler runs at all: configClickSpecialUrl sets
            // it when the ad has a qualifying special URL, and an available inner webview host
            // forces it true. Without either, the failure goes straight to callback2.
            boolean bl = configClickSpecialUrl(ctx, adResponse, mParams);
            if (webViewWarpHost != null && webViewWarpHost.isAvailable()) {
                mParams.put("inner_web_view_host", webViewWarpHost);
                bl = true;
            }
            if (!bl) {
                callback2.onResult(new ClickResult("", "click failed, no special url"));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, no special url, return");
                return;
            }
            UrlHandleOptions mOptions = new UrlHandleOptions();
            mOptions.currentUrl = "default";
            mOptions.extras = mParams;
            mOptions.fallbackHandler = new SpecialUrlHandleListener(this, ctx, mParams, callback2, urlSource);
            List list;
            // Action order is the ad's special sequence when it parses to at least one action,
            // otherwise a copy of UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS; copying keeps the
            // insert below from altering that shared list.
            String clickSpecialSequence = adResponse.getClickSpecialSequence();
            if (!TextUtils.isEmpty((CharSequence) clickSpecialSequence)) {
                list = UrlAction.parseActions(clickSpecialSequence);
                if (list.isEmpty()) {
                    list = new ArrayList<>(UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS);
                }
            } else {
                list = new ArrayList<>(UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS);
            }

            // Any non-null host puts OPEN_IN_APP_BROWSER first unless the list already has it,
            // whether or not the host is available; for example [A, B] becomes
            // [OPEN_IN_APP_BROWSER, A, B], while a list already containing it keeps its order.
            if (webViewWarpHost != null && !list.contains(UrlAction.OPEN_IN_APP_BROWSER)) {
                list.add(0, UrlAction.OPEN_IN_APP_BROWSER);
            }
            // The options' handler list is cleared before filling, so it holds just the chosen
            // actions in this order.
            mOptions.handlers.clear();
            mOptions.handlers.addAll(list);
            ClickUrlHandler mUrlHandler = new ClickUrlHandler(mOptions);
            // The view context is preferred; without one the application context from
            // AppContextHolder is used, and if that is also null the click fails before any
            // handler runs.
            Context launchContext = context != null ? context : AppContextHolder.getInstance().getContext();
            if (launchContext == null) {
                callback2.onResult(new ClickResult("", "handleClickSpecialUrl, context is null, click false"));
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, start handle special url");
            // The outcome is reported through mOptions.fallbackHandler, which is
            // SpecialUrlHandleListener.
            mUrlHandler.handleUrl(launchContext, urlSource, false);
        }
        catch (Throwable e) {
            // Errors from building the options or from handleUrl itself are reported through
            // callback2, the same way as the no-special-URL case.
            callback2.onResult(new ClickResult("", LogFormatter.format("handleClickSpecialUrl, Exception = ", e)));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("handleClickSpecialUrl, Exception ", e));
        }
    }

    /**
     * Resolves srcUrl to its final URL and hands it to InlineInstallCheckCallback, which wraps
     * finalCallback and also receives params. The component context is held only through weak
     * references, which do not keep it alive during the network wait. A cached, unexpired final
     * URL skips resolution entirely.
     */
    public final void resolveUrlAndCheckInline(ComponentContext context, String srcUrl, HashMap params, UrlResolveCallback finalCallback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrlAndCheckInline, srcUrl = ", srcUrl));
        final WeakReference contextRef = new WeakReference<>(context);
        InlineInstallCheckCallback safeCallback = new InlineInstallCheckCallback(this, contextRef, finalCallback, params);

        String clickUrl = srcUrl;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrl, srcUrl = ", clickUrl));
        String cacheUrl = getCachedUrl(context, clickUrl);
        if (!TextUtils.isEmpty((CharSequence) cacheUrl)) {
            safeCallback.onResolved(cacheUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrl, cacheUrl is not empty, use cache, cacheUrl = ", cacheUrl));
        } else {
            // Defaults are 3000 ms and 10 redirects; a ClickApiConfig replaces both, and a true
            // "click_with_loading" flag swaps in redirectTimeOutWithLoading as the timeout.
            long redirectTimeOut = 3000L;
            int redirectTimes = 10;
            try {
                ClickApiConfig clickApiConfig = SettingsHolder.settingsManager.response.getGlobalConfig().getClickApiConfig();
                if (clickApiConfig != null) {
                    redirectTimes = clickApiConfig.redirectTimes;
                    redirectTimeOut = clickApiConfig.redirectTimeOut;
                    Object value = context.get("click_with_loading");
                    if (value instanceof Boolean && (Boolean) value) {
                        redirectTimeOut = clickApiConfig.redirectTimeOutWithLoading;
                    }
                    // Removed after reading so the loading flag applies to this one resolution
                    // only.
                    context.remove("click_with_loading");
                }
            }
            catch (Exception ignored) {
                // defaults stay in effect
            }
            // A configured redirect count of zero or less turns resolution off and passes srcUrl
            // on unchanged, without caching.
            if (redirectTimes <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, not Resolved Url, handle directly, redirectTimes <= 0");
                safeCallback.onResolved(clickUrl);
            } else {
                WeakReference weakReference2 = new WeakReference<>(context);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtils.concat("resolveUrl, start ", clickUrl));
                // RedirectResultCallback gets its own weak reference so it can store the final URL
                // under clickUrl when redirects happened, then forward it to safeCallback.
                UrlResolutionTask.start(clickUrl, redirectTimes, redirectTimeOut, new RedirectResultCallback(this, clickUrl, params, weakReference2, safeCallback));
            }
        }
    }

    static String extractTargetPackageFromMarketUrl(String anUrl) {
        if (TextUtils.isEmpty(anUrl)) {
            return "";
        }
        try {
            String string2 = anUrl;
            String string3 = string2.toLowerCase();
            if (string3.startsWith("play.google.com/") || string3.startsWith("market.android.com/")) {
                string2 = "https://" + string2;
            }
            if (TextUtils.isEmpty((CharSequence) (string3 = Uri.parse(string2).getQueryParameter("id")))) {
                string3 = "";
            }
            return string3;
        }
        catch (Throwable ignore) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("extractTargetPackageFromMarketUrl, e = ", ignore));
            return "";
        }
    }

    /**
     * Looks up the final URL stored by saveCacheUrl; both keys append the source URL to a fixed
     * prefix, so each source URL has its own entry. "" means no usable entry: null context,
     * missing URL or expiry, an expiry earlier than now, or a value of the wrong type, whose
     * failed cast is caught. An expiry equal to the current time still counts as valid.
     */
    private static String getCachedUrl(ComponentContext componentContext, String url) {
        try {
            if (componentContext == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, context is null");
                return "";
            }
            String string2 = (String) componentContext.get("click_through_final_url" + url);
            if (TextUtils.isEmpty((CharSequence) string2)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, no cached url in ComponentContext");
                return "";
            }
            Long value = (Long) componentContext.get("click_through_final_url_expire_time" + url);
            if (value == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, no cached url expired time in ComponentContext");
                return "";
            }
            if (value < System.currentTimeMillis()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, cached url is expired");
                return "";
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedUrl, cached url is valid");
            return string2;
        }
        catch (Throwable ignore) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("getCachedUrl, Throwable = ", ignore));
            return "";
        }
    }

    /**
     * Stores cacheUrl and its expiry under the srcUrl-specific keys that getCachedUrl reads. The
     * expiry is urlFrom302Expire added directly to System.currentTimeMillis(); for example
     * 1,000,000 plus 60,000 gives 1,060,000, and the entry is returned until the clock passes that
     * value. A value of zero or less disables caching, and a failure reading the config chain is
     * only logged, leaving nothing stored.
     */
    static void saveCacheUrl(ComponentContext componentContext, String srcUrl, String cacheUrl) {
        try {
            if (componentContext == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, context is null");
            } else if (TextUtils.isEmpty((CharSequence) cacheUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, url is null or empty");
            } else {
                long urlFrom302Expire = SettingsHolder.settingsManager.response.getGlobalConfig().getClickApiConfig().urlFrom302Expire;
                if (urlFrom302Expire <= 0L) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, urlFrom302ExpireSecond is less 0, do not cache url");
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    long expiredTime = currentTimeMillis + urlFrom302Expire;
                    componentContext.put("click_through_final_url" + srcUrl, cacheUrl);
                    componentContext.put("click_through_final_url_expire_time" + srcUrl, Long.valueOf(expiredTime));
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "saveCacheUrl, save success, url = " + cacheUrl);
                }
            }
        }
        catch (Throwable cacheUrl2) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("saveCacheUrl, Throwable = ", cacheUrl2));
        }
    }

    /**
     * Opens the click-through URL of the first icon only, through handleClickDirect; later icons
     * are not read, and a null first icon or an empty URL reports a failure instead of trying
     * another.
     */
    public static void handleAdChoicesClick(AdResponse resp, ApiResultCallback callback) {
        String clickUrl;
        VideoResponse videoResponse = resp.getVideoResponse();
        if (videoResponse == null) {
            callback.onResult(new ClickResult("", "handleAdChoicesClick, but videoResponse in adResponse is null"));
            return;
        }
        Icon[] iconArr = videoResponse.getIcon();
        if (iconArr == null || iconArr.length == 0) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but icons in videoResponse is null or empty"));
            return;
        }
        Icon icon = iconArr[0];
        if (icon == null) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but icon in icons is null"));
            return;
        }
        if (!TextUtils.isEmpty((CharSequence) (clickUrl = icon.getClickThroughUrl()))) {
            handleClickDirect(resp, clickUrl, resp.getOrt(), callback);
            return;
        }
        callback.onResult(new ClickResult("", "handleAdVideoClick, but clickUrl in icon is null"));
    }

    /**
     * Opens urlSource without ClickUrlHandler, using the application context. With the NATIVE
     * browser agent enabled for this ad it sends a VIEW intent, but only if OPEN_NATIVE_BROWSER
     * accepts the URI; otherwise launchUrl opens it with the given orientation. On success the
     * action name is reported with urlSource as both source and final URL and status 0; any
     * Exception, including the BrowserException thrown here, reports urlSource with the exception
     * text.
     */
    public static void handleClickDirect(AdResponse adResponse, String urlSource, int ort, ApiResultCallback callback) {
        try {
            Context context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                callback.onResult(new ClickResult("", "handleClickDirect, context is null, click false"));
                return;
            }
            Uri urlSrc = Uri.parse(urlSource);
            VallaNiaAds.BrowserAgent browserAgent = adResponse != null && adResponse.isBrowserAgentEnabled() ? VallaNiaAds.getBrowserAgent() : VallaNiaAds.BrowserAgent.NONE;
            boolean isOpenNative = browserAgent == VallaNiaAds.BrowserAgent.NATIVE;
            String action;
            if (isOpenNative) {
                String errorTag = "Unable to load native browser url: " + urlSrc;
                Map launchOptions = ActivityLauncher.launchOptions;
                UrlAction urlActionAction = UrlAction.OPEN_NATIVE_BROWSER;
                if (!urlActionAction.shouldTryHandlingUrl(urlSrc)) {
                    throw new BrowserException("Browser not support " + urlSrc);
                }
                Intent intent = new Intent("android.intent.action.VIEW", urlSrc);
                ActivityLauncher.launchIntent(context, intent, errorTag);
                action = urlActionAction.name();
            } else {
                ActivityLauncher.launchUrl(context, urlSrc, "", ort, false);
                action = UrlAction.OPEN_IN_APP_BROWSER.name();
            }
            callback.onResult(new ClickResult(action, urlSource, urlSource, 0));
        }
        catch (Exception e) {
            callback.onResult(new ClickResult(urlSource, e.toString()));
        }
    }

    /**
     * Copies the ad's special URLs into data and returns whether any of them qualifies the click
     * for special handling. Only the video-level inline-install URL outside companion clicks, the
     * default URL, the deep link and the fallback URL set the result; the cached inline-install
     * URL and the bundle id are added without doing so, and the video-level URL overwrites the
     * cached one. For example, an ad with only a deep link yields clickDeepLinkUrl plus
     * enableClickInlineInstall and returns true. On an exception the entries added so far stay and
     * the result reached so far is returned.
     */
    public static boolean configClickSpecialUrl(ComponentContext componentContext, AdResponse adResponse, HashMap data) {
        boolean bl = false;
        try {
            String url = getCachedInlineInstallUrl(componentContext);
            if (!TextUtils.isEmpty((CharSequence) url)) {
                data.put("clickInlineInstall", url);
            }
            boolean isEndcardCompanionClick = false;
            // Read and removed together so a companion flag set by handleEndCardClick affects only
            // this click.
            Object endcobj = componentContext.get("is_endcard_companion_click");
            componentContext.remove("is_endcard_companion_click");
            if (endcobj instanceof Boolean) {
                isEndcardCompanionClick = (Boolean) endcobj;
            }
            if (!isEndcardCompanionClick && adResponse.getVideoResponse() != null && !TextUtils.isEmpty((CharSequence) adResponse.getVideoResponse().getClickInlineInstallUrl())) {
                data.put("clickInlineInstall", adResponse.getVideoResponse().getClickInlineInstallUrl());
                bl = true;
            }
            data.put("enableClickInlineInstall", adResponse.getEnableClickInlineInstall());
            if (!TextUtils.isEmpty((CharSequence) adResponse.getDefaultUrl())) {
                data.put("defaultUrl", adResponse.getDefaultUrl());
                bl = true;
            }
            if (!TextUtils.isEmpty((CharSequence) adResponse.getBundle())) {
                data.put("bundleId", adResponse.getBundle());
            }
            if (!TextUtils.isEmpty((CharSequence) adResponse.getDeeplink())) {
                data.put("clickDeepLinkUrl", adResponse.getDeeplink());
                bl = true;
            }
            if (!TextUtils.isEmpty((CharSequence) adResponse.getFallbackUrl())) {
                data.put("clickFallbackUrl", adResponse.getFallbackUrl());
                bl = true;
            }
        }
        catch (Throwable anThrowable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [ClickHandlerApiProvider] configClickSpecialUrl failed: ", anThrowable));
        }
        return bl;
    }

    /**
     * Any Number is accepted and converted, so an Integer 120 gives 120.0f; a null context, a
     * missing or non-numeric value, or an error gives -1.0f, the marker for an unknown coordinate
     * that fillClickCoordinates uses too.
     */
    public static float getClickCoordinate(ComponentContext componentContext, String string) {
        if (componentContext == null) {
            return -1.0f;
        }
        try {
            Object object = componentContext.get(string);
            if (!(object instanceof Number)) {
                return -1.0f;
            }
            return ((Number) object).floatValue();
        }
        catch (Throwable anThrowable) {
            return -1.0f;
        }
    }

    /**
     * Builds the extras map for the click-through flow. The Custom Tabs helper and open type are
     * added only when a context is given, and the helper only when it has the expected type. An
     * exception stops filling but still returns the map with the entries added before it.
     */
    public static HashMap configClickThroughUrl(AdResponse adResponse, ComponentContext context, String clickUrl) {
        HashMap<String, Object> mParams = new HashMap<>();
        try {
            mParams.put("click_x", getClickCoordinate(context, "click_x"));
            mParams.put("click_y", getClickCoordinate(context, "click_y"));
            mParams.put("effectiveBrowserAgent", adResponse.isBrowserAgentEnabled() ? VallaNiaAds.getBrowserAgent() : VallaNiaAds.BrowserAgent.NONE);
            mParams.put("clickSrcUrl", clickUrl);
            if (context != null) {
                Object obj = context.get("cct_helper");
                if (obj instanceof CustomTabActivityHelper) {
                    mParams.put("cct_helper", obj);
                }
                // The open type comes from the ad settings for this ad's type and unit id.
                mParams.put("cct_open_type", AdSettings.INSTANCE.getSettings(AdType.fromValue(adResponse.getAdType()), adResponse.getAdUnitId()).enableCct);
            }
            if (!TextUtils.isEmpty(adResponse.getLandingPageUrl())) {
                mParams.put("landingPageUrl", adResponse.getLandingPageUrl());
            }
            if (!TextUtils.isEmpty(adResponse.getBundle())) {
                mParams.put("inline_install_package", adResponse.getBundle());
            }
            mParams.put("enableClickInlineInstall", adResponse.getEnableClickInlineInstall());
            mParams.put("clickSrcOrt", adResponse.getOrt());

            // "clickAction" decides the action order in ClickThroughResolvedCallback; without it the
            // supported defaults apply.
            if (!TextUtils.isEmpty((CharSequence) adResponse.getClickNativeSequence())) {
                mParams.put("clickAction", adResponse.getClickNativeSequence());
            }
            if (!TextUtils.isEmpty((CharSequence) adResponse.getClickWebViewSequence())) {
                mParams.put("clickWebViewAction", adResponse.getClickWebViewSequence());
            }
        }
        catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ClickHandlerApiProvider] " +
                    "configClickThroughUrl failed: ", ex));
        }
        return mParams;
    }

    /**
     * There is a single cached inline-install URL per context, not one per source URL. It is
     * written by InlineInstallResultListener and rejected once its expiry time has passed.
     */
    public static String getCachedInlineInstallUrl(ComponentContext context) {
        try {
            if (context == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, context is null");
                return "";
            }
            // A non-String value makes this cast throw, which is caught and treated as no cached
            // URL.
            String url = (String) context.get("click_inline_install_url");
            if (TextUtils.isEmpty((CharSequence) url)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url in ComponentContext");
                return "";
            }
            Long value = (Long) context.get("click_inline_install_url_expire_time");
            if (value == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url expired time in ComponentContext");
                return "";
            }
            if (value < System.currentTimeMillis()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is expired");
                return "";
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is valid");
            return url;
        }
        catch (Throwable ignore) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("getCachedInlineInstallUrl, Throwable = ", ignore));
            return "";
        }
    }

    /**
     * Failure result that still carries tap coordinates from the context, each -1 when unknown;
     * with a null context the coordinates stay as the ClickResult constructor set them.
     */
    public static ClickResult createResultWithCoordinates(ComponentContext componentContext, String message) {
        ClickResult clickResult = new ClickResult("", message);
        if (componentContext != null) {
            float clickx = getClickCoordinate(componentContext, "click_x");
            float clicky = getClickCoordinate(componentContext, "click_y");
            clickResult.clickX = clickx;
            clickResult.clickY = clicky;
        }
        return clickResult;
    }

    /**
     * Copies coordinates from a params map rather than the context, for callbacks that may run
     * after the weakly held context is gone. Each axis is read on its own, so a bad click_x does
     * not affect click_y; a null map makes both reads throw, both are caught, and both end as -1.
     */
    public static void fillClickCoordinates(ClickResult clickResult, HashMap mParams) {
        float clickX = -1.0f;
        try {
            Object obj = mParams.get("click_x");
            if (obj instanceof Number) {
                clickX = ((Number) obj).floatValue();
            }
        }
        catch (Throwable ignored) {
            clickX = -1.0f;
        }
        float f = -1.0f;
        try {
            Object obj = mParams.get("click_y");
            if (obj instanceof Number) {
                f = ((Number) obj).floatValue();
            }
        }
        catch (Throwable ignored) {
            f = -1.0f;
        }
        clickResult.clickX = clickX;
        clickResult.clickY = f;
    }
}

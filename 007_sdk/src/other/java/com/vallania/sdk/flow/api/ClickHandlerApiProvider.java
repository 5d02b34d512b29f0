/*
 * Routes click requests by method name and reports each outcome as a ClickResult through a timing
 * wrapper. Video, end card and URL clicks first try the ad's special URLs. Any non-success result
 * makes SpecialUrlResultCallback fall back to the click-through URL. resolveUrlAndCheckInline
 * resolves that URL through redirects, may pair it with an inline install URL for store links, and
 * passes it to ClickThroughResolvedCallback to open. The FlowContext is shared state: it holds the
 * ad under show_ad, carries the click_with_loading flag from execute to the redirect step, and
 * caches resolved and inline install URLs with expiry times.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.StringConcat;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.UrlHandleOptions;
import com.vallania.sdk.base.common.UrlHandler;
import com.vallania.sdk.base.common.UrlRedirectResolver;
import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.setting.model.config.ClickConfig;
import com.vallania.sdk.base.common.util.IntentLauncher;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.EventMessage;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * Has no fields. SpecialUrlResultCallback uses its reference to this provider to call
 * resolveUrlAndCheckInline when the fallback starts.
 */
public class ClickHandlerApiProvider implements ApiProvider {
    /**
     * Results reach apiResultCallback only through ClickDurationLogCallback, so each reported
     * outcome carries a duration log. Exceptions are turned into failure results rather than
     * thrown to the caller.
     */
    @Override
    public final void execute(String methodName, Object outerContext, EventMessage eventMessage, FlowContext componentContext, boolean allowCache, ApiResultCallback apiResultCallback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringConcat.concat("handle click start, method = ", methodName));
        // The start time is taken before any lookup and travels with the wrapper down the callback
        // chain, so the logged cost covers everything up to the final result.
        final long startTime = System.currentTimeMillis();
        ApiResultCallback callback = new ClickDurationLogCallback(startTime, apiResultCallback);
        try {
            // A missing show_ad entry ends the click with a failure. A value of another type
            // throws ClassCastException, which the outer catch turns into a failure result.
            final AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                String message = "handle click method, adResponse is null, methodName = " + methodName;
                callback.onResult(new ClickResult("", message));
                return;
            }
            // This check comes before the view context and loading flag are read, so this method
            // leaves the event params and the FlowContext untouched and only opens the default URL
            // in the browser.
            if (TextUtils.equals(methodName, "handleDravivanChoicesClick")) {
                openDefaultUrl(adResponse, callback);
                return;
            }
            Context viewContext = null;
            if (eventMessage != null) {
                HashMap params = eventMessage.params;
                if (params != null) {
                    // The view context is removed from the params once it is read, so the event
                    // message no longer holds a reference to it. Later handlers receive it as an
                    // argument instead.
                    Object context = params.get("view_context");
                    if (context instanceof Context) {
                        viewContext = (Context) context;
                        params.remove("view_context");
                    }
                }
            }

            if (eventMessage != null) {
                try {
                    HashMap params = eventMessage.params;
                    if (params != null) {
                        // Stores null when the params lack the key. resolveUrlAndCheckInline later
                        // reads this flag to choose the loading redirect timeout and then removes
                        // it.
                        componentContext.put("click_with_loading", params.get("click_with_loading"));
                    }
                } catch (Throwable throwable) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider handleCustomParams, e: " + throwable);
                }
            }
            try {
                // A null methodName makes this switch throw NullPointerException, which the inner
                // catch reports as a failure result.
                switch (methodName) {
                    // The video's click-through URL is used both for the special-URL attempt and
                    // as the click-through fallback target.
                    case "handleVideoClick":
                        VideoResponse videoResponse = adResponse.getVideoResponse();
                        if (videoResponse == null) {
                            callback.onResult(new ClickResult("", "handleAdVideoClick, but videoResponse in adResponse is null"));
                            return;
                        }

                        String clickThroughUrl = videoResponse.getClickThroughUrl();
                        if (TextUtils.isEmpty(clickThroughUrl)) {
                            callback.onResult(new ClickResult("", "handleAdVideoClick, but clickUrl in videoResponse is null"));
                            return;
                        }
                        handleClickSpecialUrl(componentContext, viewContext, adResponse, clickThroughUrl, callback);
                        break;
                    case "handleEndCardClick":
                        handleEndCardClick(componentContext, viewContext, adResponse, callback);
                        break;
                    // Ad choices skip special-URL handling and redirect resolution and open the
                    // first icon's click-through URL in the browser.
                    case "handleAdChoicesClick":
                        handleAdChoicesClick(adResponse, callback);
                        break;
                    case "handleUrlClick":
                        // Only a String stored under clickUrl is accepted. Any other type, or an
                        // empty string, ends the click with a failure.
                        String clickUrl = null;
                        if (eventMessage != null) {
                            HashMap params = eventMessage.params;
                            if (params != null) {
                                Object object = params.get("clickUrl");
                                if (object != null && object instanceof String) {
                                    clickUrl = (String) object;
                                }
                            }
                        }
                        if (TextUtils.isEmpty(clickUrl)) {
                            callback.onResult(new ClickResult("", "handleUrlClick, but clickUrl is null"));
                            return;
                        }
                        handleClickSpecialUrl(componentContext, viewContext, adResponse, clickUrl, callback);
                        break;
                    // An unknown name is logged and reported as unsupported instead of throwing.
                    default:
                        VallaniaLog.log(
                                VallaniaLog.AdLogEvent.CUSTOM,
                                "ClickHandlerApiProvider Unknown method: ".concat(methodName));
                        String message = "not support method: ".concat(methodName);
                        callback.onResult(new ClickResult("", message));
                }

            } catch (Exception e) {
                // Covers exceptions thrown synchronously by the chosen handler. They are logged
                // with the method name and reported with their toString text.
                VallaniaLog.log(
                        VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                        StringConcat.concat("ClickHandlerApiProvider execute failed: ", methodName),
                        e);
                callback.onResult(new ClickResult("", e.toString()));
            }

        } catch (Exception e) {
            // Covers the show_ad lookup, the param handling and any exception thrown while
            // delivering the early results above.
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    StringConcat.concat("ClickHandlerApiProvider execute failed: ", methodName),
                    e);
            callback.onResult(new ClickResult("", e.toString()));
        }
    }

    /**
     * Opens the fixed default URL in the browser whatever the ad holds. A failure is reported with
     * that URL as the first ClickResult argument.
     */
    public static void openDefaultUrl(AdResponse adResponse, ApiResultCallback callback) {
        String orEncrypted = "https://www.adsdk.example/";
        try {
            if (adResponse != null) {
                adResponse.getOrt();
            }

            String url = orEncrypted;
            openNativeBrowserUrl(url, callback);
        } catch (Exception e) {
            callback.onResult(new ClickResult(orEncrypted, e.toString()));
        }

    }

    /**
     * Launches an ACTION_VIEW intent for the URL using the application context. Once
     * IntentLauncher.launch returns, it reports success with OPEN_NATIVE_BROWSER's name, the URL
     * as both source and final URL, and redirect code 0. A null context, a URL that
     * OPEN_NATIVE_BROWSER declines, or any exception from parsing or launching becomes a failure
     * result instead.
     */
    public static void openNativeBrowserUrl(String orEncrypted, ApiResultCallback callback) {

        Context context;

        try {
            context = AppContextHolder.getInstance().getContext();
            if (context == null) {
                callback.onResult(new ClickResult("", "handleClickDirect, context is null, click false"));
                return;
            }

            Uri uri = Uri.parse(orEncrypted);

            Intent intent = new Intent("android.intent.action.VIEW", uri);
            String errorMessage = "Unable to load native browser url: " + uri;
            UrlAction urlAction = UrlAction.OPEN_NATIVE_BROWSER;
            // The SdkException thrown here is caught below, so a declined URL is reported like any
            // other failure, with the URL attached.
            if (!urlAction.shouldTryHandlingUrl(uri)) {
                throw new SdkException("Browser not support " + uri);
            }
            IntentLauncher.launch(context, intent, errorMessage);

            callback.onResult(new ClickResult(urlAction.name(), orEncrypted, orEncrypted, 0));

        } catch (Exception e) {
            callback.onResult(new ClickResult(orEncrypted, e.toString()));
        }
    }


    /**
     * Only the first icon is used. The method reports failure when the video response, the icon
     * array, its first element or that icon's click-through URL is missing. A null adResponse
     * throws NullPointerException, which execute's inner catch reports.
     */
    public static void handleAdChoicesClick(AdResponse adResponse, ApiResultCallback callback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            callback.onResult(new ClickResult("", "handleAdChoicesClick, but videoResponse in adResponse is null"));
            return;
        }
        Icon[] icons = videoResponse.getIcon();
        if (icons == null || icons.length == 0) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but icons in videoResponse is null or empty"));
            return;
        }
        Icon icon = icons[0];
        if (icon == null) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but icon in icons is null"));
            return;
        }

        String clickURl = icon.getClickThroughUrl();
        if (TextUtils.isEmpty(clickURl)) {
            callback.onResult(new ClickResult("", "handleAdVideoClick, but clickUrl in icon is null"));
            return;
        }

        adResponse.getOrt();
        openNativeBrowserUrl(clickURl, callback);
    }

    /**
     * Prefers the companion's click-through URL when it is non-empty, otherwise the video's own.
     * For example, a companion with an empty URL plus a video URL sends the video URL on. Either
     * way the URL goes through handleClickSpecialUrl, so special URLs are tried first.
     */
    public final void handleEndCardClick(FlowContext componentContext, Context viewContext, AdResponse adResponse, ApiResultCallback callback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but videoResponse in adResponse is null"));
            return;
        }
        String redirectUrl = videoResponse.getClickThroughUrl();
        Companion companion = videoResponse.getCompanion();
        if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
            redirectUrl = companion.getClickThroughUrl();
        }
        if (TextUtils.isEmpty(redirectUrl)) {
            callback.onResult(new ClickResult("", "handleAdEndCardClick, but clickUrl in companion is null"));
            return;
        }

        handleClickSpecialUrl(componentContext, viewContext, adResponse, redirectUrl, callback);
    }

    /**
     * Tries the ad's special URLs with UrlHandler first. Every failure route here goes to
     * finishListener, including having no special URL, no context, or any Throwable. On a
     * non-success result, finishListener starts the click-through path for clickUrl; a success
     * passes straight to callback.
     */
    public final void handleClickSpecialUrl(
            FlowContext componentContext, Context viewContext, AdResponse adResponse,
            String clickUrl, ApiResultCallback callback) {
        // falls back to the click-through url when the special url handling fails
        ApiResultCallback finishListener = new SpecialUrlResultCallback(this, callback, componentContext, viewContext, adResponse, clickUrl);
        try {
            HashMap params = new HashMap();
            // The map filled here becomes the UrlHandler params and is also the map
            // SpecialUrlHandleListener reads for a redirect status.
            boolean hasSpecialUrl = configClickSpecialUrl(componentContext, adResponse, params);
            if (!hasSpecialUrl) {
                finishListener.onResult(new ClickResult("", "click failed, no special url"));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, no special url, return");
                return;
            }

            UrlHandleOptions sequenceFactorySet = new UrlHandleOptions();
            sequenceFactorySet.scene = "default";
            sequenceFactorySet.params = params;
            sequenceFactorySet.listener = new SpecialUrlHandleListener(params, finishListener, clickUrl);

            // The ad's own sequence decides which actions run and in what order. An absent
            // sequence, or one that parses to no actions, uses SUPPORTED_SPECIAL_URL_ACTIONS.
            // Clearing first makes the list replace, not extend, whatever the options already
            // hold.
            String sequence = adResponse.getClickSpecialSequence();
            if (!TextUtils.isEmpty(sequence)) {
                List<UrlAction> urlActions = UrlAction.parseActions(sequence);
                if (urlActions.isEmpty()) {
                    urlActions = UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS;
                }
                sequenceFactorySet.actions.clear();
                sequenceFactorySet.actions.addAll(urlActions);
            } else {
                List<UrlAction> urlActions = UrlAction.SUPPORTED_SPECIAL_URL_ACTIONS;
                sequenceFactorySet.actions.clear();
                sequenceFactorySet.actions.addAll(urlActions);
            }
            UrlHandler urlHandler = new UrlHandler(sequenceFactorySet);

            // The view context taken from the event is preferred, and the application context is
            // the fallback.
            Context context = null;
            if (viewContext != null) {
                context = viewContext;
            } else {
                context = AppContextHolder.getInstance().getContext();
            }
            if (context == null) {
                finishListener.onResult(new ClickResult("", "handleClickSpecialUrl, context is null, click false"));
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickSpecialUrl, start handle special url");
            // The outcome arrives later through SpecialUrlHandleListener and then finishListener,
            // not through a return value.
            urlHandler.handleClickUrl(context, clickUrl, false);
        } catch (Throwable t) {
            finishListener.onResult(new ClickResult("", LogFormatter.format("handleClickSpecialUrl, Exception = ", t)));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("handleClickSpecialUrl, Exception ", t));
        }
    }

    /**
     * Fills params with the special URLs. It returns true only when at least one of these is
     * non-empty: the video inline install URL, the default URL, the deep link or the fallback URL.
     * A cached inline install URL or a bundle id alone still fills params but returns false, so
     * the click goes straight to the click-through path. If a getter throws, the entries added so
     * far stay in params and the flags set so far decide the result.
     */
    public static boolean configClickSpecialUrl(FlowContext componentContext, AdResponse adResponse, HashMap params) {
        boolean configSuccess = false;
        try {
            String cachedInlineInstallUrl = getCachedInlineInstallUrl(componentContext);
            if (!TextUtils.isEmpty(cachedInlineInstallUrl)) {
                params.put("clickInlineInstall", cachedInlineInstallUrl);
            }

            // The video's inline install URL overwrites a cached one under the same key, because
            // it is put afterwards.
            if (adResponse.getVideoResponse() != null
                    && !TextUtils.isEmpty(adResponse.getVideoResponse().getClickInlineInstallUrl())) {
                params.put("clickInlineInstall", adResponse.getVideoResponse().getClickInlineInstallUrl());
                configSuccess = true;
            }

            if (!TextUtils.isEmpty(adResponse.getDefaultUrl())) {
                params.put("defaultUrl", adResponse.getDefaultUrl());
                configSuccess = true;
            }
            if (!TextUtils.isEmpty(adResponse.getBundle())) {
                params.put("bundleId", adResponse.getBundle());
            }

            if (!TextUtils.isEmpty(adResponse.getDeeplink())) {
                params.put("clickDeepLinkUrl", adResponse.getDeeplink());
                configSuccess = true;
            }

            if (!TextUtils.isEmpty(adResponse.getFallbackUrl())) {
                params.put("clickFallbackUrl", adResponse.getFallbackUrl());
                configSuccess = true;
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(
                    VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [ClickHandlerApiProvider] configClickSpecialUrl failed: ", throwable));
        }
        return configSuccess;
    }

    /**
     * Builds the params for the click-through path. clickSrcUrl is always set, and clickSrcOrt is
     * set once reached; the landing page, package, native sequence and WebView sequence are added
     * only when non-empty. InlineInstallCheckCallback sends inline_install_package as the target
     * package, and ClickThroughResolvedCallback parses clickAction into actions. A null adResponse
     * leaves only clickSrcUrl, because the first getter throws and the catch returns the map as
     * built.
     */
    public static HashMap buildClickThroughParams(AdResponse adResponse, String clickUrl) {
        HashMap params = new HashMap();
        try {
            params.put("clickSrcUrl", clickUrl);
            if (!TextUtils.isEmpty(adResponse.getLandingPageUrl())) {
                params.put("landingPageUrl", adResponse.getLandingPageUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getBundle())) {
                params.put("inline_install_package", adResponse.getBundle());
            }
            params.put("clickSrcOrt", adResponse.getOrt());

            if (!TextUtils.isEmpty(adResponse.getClickNativeSequence())) {
                params.put("clickAction", adResponse.getClickNativeSequence());
            }

            if (!TextUtils.isEmpty(adResponse.getClickWebViewSequence())) {
                params.put("clickWebViewAction", adResponse.getClickWebViewSequence());
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [ClickHandlerApiProvider] configClickThroughUrl failed: ", e));
        }
        return params;
    }

    /**
     * Returns the inline install URL cached by InlineApiRequestListener while its expiry time is
     * still ahead of the clock. It returns an empty string when the context is null, nothing is
     * cached, the expiry is missing, the time has passed, or a value has the wrong type. For
     * example, an expiry of 1,060,000 read at 1,070,000 returns an empty string.
     */
    public static String getCachedInlineInstallUrl(FlowContext componentContext) {
        try {
            if (componentContext == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, context is null");
                return "";
            }

            String cachedUrl = (String) componentContext.get("click_inline_install_url");
            if (TextUtils.isEmpty(cachedUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url in ComponentContext");
                return "";
            }

            // The expiry is an absolute time in milliseconds, stored beside the URL and compared
            // with System.currentTimeMillis().
            Long expiredTime = (Long) componentContext.get("click_inline_install_url_expire_time");
            if (expiredTime == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, no cached url expired time in ComponentContext");
                return "";
            }
            //过期了
            if (expiredTime < System.currentTimeMillis()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is expired");
                return "";
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "getCachedInlineInstallUrl, cached url is valid");
            return cachedUrl;
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("getCachedInlineInstallUrl, Throwable = ", throwable));
            return "";
        }
    }

    /**
     * Finds the final URL for srcUrl and passes it to InlineInstallCheckCallback, which may add an
     * inline install URL to params before calling redirectSuccessCallback. A cached, unexpired
     * final URL for this exact srcUrl skips the network redirects. So does a redirect limit of
     * zero or less, in which case srcUrl itself goes on unchanged.
     */
    public final void resolveUrlAndCheckInline(FlowContext componentContext, String srcUrl, HashMap params, RedirectSuccessCallback redirectSuccessCallback) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{StringConcat.concat("resolveUrlAndCheckInline, srcUrl = ", srcUrl)});
        WeakReference<FlowContext> componentContextRef = new WeakReference<>(componentContext);
        RedirectSuccessCallback finishCallback = new InlineInstallCheckCallback(this, componentContextRef, redirectSuccessCallback, params);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{StringConcat.concat("resolveUrl, srcUrl = ", srcUrl)});

        String cacheUrl = "";
        try {
            if (componentContext == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"getCachedUrl, context is null"});
            } else {
                // Each key is a fixed prefix joined with the source URL, so every click URL has
                // its own entry. ResolvedUrlCacheCallback writes these entries.
                String cachedUrl = (String) componentContext.get("click_through_final_url" + srcUrl);
                if (TextUtils.isEmpty(cachedUrl)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"getCachedUrl, no cached url in ComponentContext"});
                } else {
                    Long expiredTime = (Long) componentContext.get("click_through_final_url_expire_time" + srcUrl);
                    if (expiredTime == null) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"getCachedUrl, no cached url expired time in ComponentContext"});
                    } else if (expiredTime < System.currentTimeMillis()) {
                        //过期了
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"getCachedUrl, cached url is expired"});
                    } else {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new Object[]{"getCachedUrl, cached url is valid"});
                        cacheUrl = cachedUrl;
                    }
                }
            }
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("getCachedUrl, Throwable = ", throwable));
            cacheUrl = "";
        }

        //有缓存，那就直接回调
        if (!TextUtils.isEmpty(cacheUrl)) {
            // A cache hit still goes through the inline check but skips RedirectResultCallback. So
            // params get no redirect status, and the click-through listener reports code 0.
            finishCallback.onFinished(cacheUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringConcat.concat("resolveUrl, cacheUrl is not empty, use cache, cacheUrl = ", cacheUrl));
            return;
        }


        // The defaults of 10 redirects and a 3000 timeout hold only when settings have no click
        // config or reading it throws before the assignments.
        int maxRedirectTimes = 10;
        long redirectTimeOut = 3000;
        try {
            ClickConfig config = SettingsHolder.INSTANCE.getSettings().getClickConfig();
            if (config != null) {
                maxRedirectTimes = config.redirectTimes;
                redirectTimeOut = config.redirectTimeout;

                // The loading flag stored by execute swaps in loadingRedirectTimeout and is then
                // removed, so it affects only this one resolution. A null componentContext throws
                // here, after the config limits have already been assigned.
                Object clickWithLoading = componentContext.get("click_with_loading");
                if (clickWithLoading instanceof Boolean && (Boolean) clickWithLoading) {
                    redirectTimeOut = config.loadingRedirectTimeout;
                }
                componentContext.remove("click_with_loading");
            }
        } catch (Exception e) {
            // keep the redirect limits read so far
        }

        // For example, a config redirectTimes of 0 skips resolution and sends srcUrl to the inline
        // check as it is.
        if (maxRedirectTimes <= 0) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, not Resolved Url, handle directly, redirectTimes <= 0");
            finishCallback.onFinished(srcUrl);
            return;
        }

        WeakReference<FlowContext> cacheContextRef = new WeakReference<>(componentContext);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringConcat.concat("resolveUrl, start ", srcUrl));
        // RedirectResultCallback records the redirect status in params and forwards the resolved
        // URL to the inline check. ResolvedUrlCacheCallback stores the resolved URL under srcUrl's
        // cache keys with the configured expiry.
        UrlRedirectResolver.resolve(srcUrl, maxRedirectTimes, redirectTimeOut,
                new RedirectResultCallback(params, finishCallback),
                new ResolvedUrlCacheCallback(this, cacheContextRef, srcUrl));
    }
}

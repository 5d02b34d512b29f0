/*
 * Carries out click-related API methods for the ad stored in the ComponentContext under "show_ad".
 * execute wraps the caller's callback in a timing callback, then routes on the method name.
 * End-card, video and URL clicks find a click-through URL and pass it to handleClickWithUrl, which
 * packs the ad's URLs and click sequences into an extras map for handleClick. handleClick gives
 * UrlHandler2 an ordered list of ClickAction to try, while ad-choices clicks open a URL directly
 * through openNativeBrowser. Each path reports a ClickResult, holding either an error message or
 * the action that handled the URL.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.ClickAction;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.UrlCallback;
import com.vallania.sdk.base.common.UrlHandler2;
import com.vallania.sdk.base.common.UrlResolveState;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.exception.SdkException;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.model.config.ClickApiConfig;
import com.vallania.sdk.base.common.util.ActivityLauncher;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClickHandlerApiProvider implements ApiProvider {

    @Override
    public final void execute(String methodName, Object arg, ComponentIntermediateState payload, ComponentContext componentContext, boolean isFinishResult, ApiResultCallback resultCallback) {
        // Only a weak reference to the caller's callback is held, so if nothing else keeps it
        // alive, a result delivered later is dropped while the timing log still runs.
        WeakReference<ApiResultCallback> weakResult = new WeakReference<>(resultCallback);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("handle click start, method = ", methodName));

        long startTime = System.currentTimeMillis();

        // All paths below report through this wrapper, so the elapsed time since startTime is
        // logged once for each result delivered.
        ApiResultCallback apiCb = new ApiResultCallback() {
            @Override
            public final void onResult(Object o) {
                ApiResultCallback innerCb = weakResult.get();
                if (innerCb != null) {
                    innerCb.onResult(o);
                }

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("handle click finished, cost = ").append(System.currentTimeMillis() - startTime).toString());
            }
        };

        try {
            // The caller must put the ad into the context under "show_ad" first; without it the
            // result is a ClickResult with an empty first field and an error message.
            AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
            if (adResponse == null) {
                apiCb.onResult(new ClickResult("", new StringBuilder("handle click method, adResponse is null, methodName = ").append(methodName).toString()));
                return;
            }

            // Handled before the switch: this method opens a fixed menu link in the native
            // browser, and any exception becomes a ClickResult carrying that link and the error
            // text.
            if (TextUtils.equals(methodName, "handleDravivanChoicesClick")) {
                String menuLink = "https://www.sdk-vendor.example/";
                try {
                    // The returned value is not used; if this call throws, the browser is not
                    // opened and the catch below reports the exception.
                    adResponse.getOrt();
                    openNativeBrowser(menuLink, apiCb);
                } catch (Exception e) {
                    apiCb.onResult(new ClickResult(menuLink, e.toString()));
                }
                return;
            }

            // A null methodName passes the TextUtils.equals check but throws when switched on; the
            // outer catch turns that into an error ClickResult.
            switch (methodName) {
                case "handleEndCardClick" : {
                    handleAdEndCardClick(adResponse, apiCb);
                    break;
                }

                case "handleAdChoicesClick" : {
                    handleAdChoicesClick(adResponse, apiCb);
                    break;
                }

                // Uses only the video's own click-through URL, whereas the end-card path prefers
                // the companion's URL.
                case "handleVideoClick" : {
                    VideoResponse videoResponse = adResponse.getVideoResponse();
                    if (videoResponse == null) {
                        apiCb.onResult(new ClickResult("","handleAdEndCardClick, but videoResponse in adResponse is null"));
                        return;
                    }

                    String videoClickThroughUrl = videoResponse.getClickThroughUrl();
                    if (TextUtils.isEmpty(videoClickThroughUrl)) {
                        apiCb.onResult(new ClickResult("","handleAdVideoClick, but clickUrl in videoResponse is null"));
                        return;
                    }

                    handleClickWithUrl(adResponse, videoClickThroughUrl, apiCb);
                    break;
                }

                // The URL comes from the payload's extras under "clickUrl"; a missing payload,
                // missing extras or a non-String value all leave url null and end in an error
                // result.
                case "handleUrlClick" : {
                    String url = null;

                    if (payload != null) {
                        HashMap extras = payload.extras;
                        if (extras != null) {
                            Object obj = extras.get("clickUrl");
                            if (obj != null && obj instanceof String) {
                                url = (String) obj;
                            }
                        }
                    }

                    if (TextUtils.isEmpty(url)) {
                        apiCb.onResult(new ClickResult("","handleUrlClick, but clickUrl is null"));
                        return;
                    }

                    handleClickWithUrl(adResponse, url, apiCb);
                    break;
                }

                // Unknown method names are logged and answered with a "not support method"
                // ClickResult rather than an exception.
                default: {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "ClickHandlerApiProvider Unknown method: ".concat(methodName));
                    apiCb.onResult(new ClickResult("","not support method: ".concat(methodName)));

                    break;
                }
            }

        } catch (Exception e) {
            // Exceptions from the handlers above are logged with the method name and reported as a
            // ClickResult holding the exception text.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, LogFormatter.format("ClickHandlerApiProvider execute failed: ", methodName), e);

            apiCb.onResult(new ClickResult("",e.toString()));
        }
    }

    /**
     * Prefers the companion's click-through URL: video URL A with companion URL B gives B, a
     * companion with an empty URL keeps A, and both empty gives an error result.
     */
    public static void handleAdEndCardClick(AdResponse adResponse, ApiResultCallback resultCallback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            resultCallback.onResult(new ClickResult("","handleAdEndCardClick, but videoResponse in adResponse is null"));
            return;
        }

        String videoClickThroughUrl = videoResponse.getClickThroughUrl();

        Companion companion = videoResponse.getCompanion();
        if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
            videoClickThroughUrl = companion.getClickThroughUrl();
        }

        if (TextUtils.isEmpty(videoClickThroughUrl)) {
            resultCallback.onResult(new ClickResult("","handleAdEndCardClick, but clickUrl in companion is null"));
            return;
        }

        handleClickWithUrl(adResponse, videoClickThroughUrl, resultCallback);
    }

    /**
     * Opens the click-through URL of the ad's first video icon in the native browser, reporting an
     * error result at each missing step.
     */
    public static void handleAdChoicesClick(AdResponse adResponse, ApiResultCallback resultCallback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            resultCallback.onResult(new ClickResult("","handleAdChoicesClick, but videoResponse in adResponse is null"));
            return;
        }

        Icon[] icons = videoResponse.getIcon();
        if (icons == null || icons.length == 0) {
            resultCallback.onResult(new ClickResult("","handleAdEndCardClick, but icons in videoResponse is null or empty"));
            return;
        }

        // Only icons[0] is considered; later icons are not tried even when the first has no URL.
        Icon icon = icons[0];
        if (icon == null) {
            resultCallback.onResult(new ClickResult("","handleAdEndCardClick, but icon in icons is null"));
            return;
        }

        String iconClickThroughUrl = icon.getClickThroughUrl();
        if (TextUtils.isEmpty(iconClickThroughUrl)) {
            resultCallback.onResult(new ClickResult("", "handleAdVideoClick, but clickUrl in icon is null"));
            return;
        }

        // The returned value is not used; an exception thrown here propagates to execute's catch
        // before the browser is opened.
        adResponse.getOrt();
        // 打开adchoice网页
        openNativeBrowser(iconClickThroughUrl, resultCallback);
    }

    /**
     * Opens the URL with ACTION_VIEW using the application context, but only when
     * ClickAction.OPEN_NATIVE_BROWSER matches the URI. A non-matching URI throws SdkException,
     * which is caught and reported as ClickResult(url, error). On success the three-argument
     * ClickResult carries the action name and the URL twice.
     */
    public static void openNativeBrowser(String url, ApiResultCallback resultCallback) {
        Context context = AppContextHolder.getInstance().getContext();
        try {
            Uri uri = Uri.parse(url);
            String unableLoadBrowserLog = new StringBuilder("Unable to load native browser url: ").append(uri).toString();
            Map activityLauncher = ActivityLauncher.instance;

            if (ClickAction.OPEN_NATIVE_BROWSER.matches(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ActivityLauncher.launch(context, intent,unableLoadBrowserLog);
                resultCallback.onResult(new ClickResult(ClickAction.OPEN_NATIVE_BROWSER.name(), url, url));
            } else {
                throw new SdkException(new StringBuilder("Browser not support ").append(uri).toString());
            }

            // Returning here after success keeps the callback from being called a second time; the
            // catch covers parsing, matching and launch failures.
            return;
        } catch (Exception e) {
            String error = e.toString();
            resultCallback.onResult(new ClickResult(url, error));
        }
    }

    /**
     * Builds the extras map that handleClick and UrlHandler2 consume. Empty ad fields are left out
     * rather than stored as empty strings, so a key's presence means it has a value; for example,
     * "clickAction" exists only when the ad has a native click sequence.
     */
    public static void handleClickWithUrl(AdResponse adResponse, String videoClickThroughUrl, ApiResultCallback resultCallback) {
        try {
            HashMap extras = new HashMap();
            extras.put("clickUrl", videoClickThroughUrl);

            if (!TextUtils.isEmpty(adResponse.getFinalUrl())) {
                extras.put("finalUrl", adResponse.getFinalUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getDefaultUrl())) {
                extras.put("defaultUrl", adResponse.getDefaultUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getBundle())) {
                extras.put("bundleId", adResponse.getBundle());
            }

            if (!TextUtils.isEmpty(adResponse.getLandingPageUrl())) {
                extras.put("landingPageUrl", adResponse.getLandingPageUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getClickNativeSequence())) {
                extras.put("clickAction", adResponse.getClickNativeSequence());
            }

            if (!TextUtils.isEmpty(adResponse.getClickWebViewSequence())) {
                extras.put("clickWebViewAction", adResponse.getClickWebViewSequence());
            }

            // Redirect limits are optional; if reading the SDK config fails, both keys stay absent
            // and the click proceeds without them.
            try {
                ClickApiConfig clickApiConfig = AppSettingHolder.DeviceFilter.instance.getSdkConfig().clickConfig;
                extras.put("redirectTimes", clickApiConfig.redirectTimes);
                extras.put("redirectTimeOut", (long)clickApiConfig.redirectTimeOut);
            } catch (Exception e) {
                // ignore
            }

            // Always put, even when getOrt returns null, since HashMap accepts null values.
            extras.put("clickSrcOrt", adResponse.getOrt());
            handleClick(extras, resultCallback);

        } catch (Exception e) {
            // Failures while building extras are only logged here; resultCallback is not invoked
            // on this path.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ClickHandlerApiProvider] handleClick failed: ", e));
        }
    }

    /**
     * Resolves a click from an extras map. It reads "clickUrl", "creativeId" and "clickAction",
     * then hands the whole map to UrlHandler2 through a UrlResolveState, whose listener turns the
     * outcome into a ClickResult.
     */
    public static void handleClick(HashMap extras, ApiResultCallback resultCallback) {
        try {
            String clickUrl = (String) extras.get("clickUrl");

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("handleClick, clickUrl = ").append(clickUrl).toString());
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("handleClick, clickData = ").append(extras).toString());

            if (TextUtils.isEmpty(clickUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClick, clickUrl is empty, click false");
                resultCallback.onResult(new ClickResult("", "handleClick, clickUrl is empty, click false"));
                return;
            }

            // handleClickWithUrl never sets "creativeId", so clicks coming from it always use
            // "default".
            String creativeId = (String) extras.get("creativeId");
            if (TextUtils.isEmpty(creativeId)) {
                creativeId = "default";
            }

            UrlResolveState urlResolveState = new UrlResolveState();
            urlResolveState.resolvedUrl = creativeId;
            urlResolveState.extras = extras;
            // Fallback reports ClickResult(clickUrl, message) naming the last failed action.
            // Success reports the action name, the original clickUrl and the URL that was finally
            // handled.
            urlResolveState.listener = new UrlCallback() {
                @Override
                public final void onUrlFallback(String url, ClickAction lastFailedUrlAction) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("click url click failed, url = ").append(url).append("  lastFailedUrlAction = ").append(lastFailedUrlAction.name()).toString());
                    resultCallback.onResult(new ClickResult(clickUrl,new StringBuilder("click failed, lastFailedUrlAction = ").append(lastFailedUrlAction.name()).toString()));
                }

                @Override
                public final void onUrlHandled(String url, ClickAction urlAction) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new StringBuilder("click url click success, url = ").append(url).append("  urlAction = ").append(urlAction.name()).toString());
                    resultCallback.onResult(new ClickResult(urlAction.name(), clickUrl, url));
                }
            };

            // A "clickAction" sequence is parsed into an ordered action list, and an unparseable
            // or empty sequence falls back to DEFAULT_ACTIONS, as does a missing key. The set is
            // cleared first so that only this list is tried.
            if (extras.containsKey("clickAction")) {
                List<ClickAction> actionList = ClickAction.parse((String) extras.get("clickAction"));
                if (actionList.isEmpty()) {
                    actionList = ClickAction.DEFAULT_ACTIONS;
                }
                urlResolveState.urlSet.clear();
                urlResolveState.urlSet.addAll(actionList);
            } else {
                List<ClickAction> actionList = ClickAction.DEFAULT_ACTIONS;
                urlResolveState.urlSet.clear();
                urlResolveState.urlSet.addAll(actionList);
            }

            // 尝试执行url，并处理失败降级的情况
            UrlHandler2 urlHandler2 = new UrlHandler2(urlResolveState);
            Context appContext = AppContextHolder.getInstance().getContext();

            // Resolution starts from the original clickUrl; the outcome reaches resultCallback
            // only through the listener set above.
            urlHandler2.handleUrl(appContext, clickUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ClickHandlerApiProvider] handle failed: ", e));
            // Exceptions while setting up resolution are reported as a ClickResult with an empty
            // first field and the exception text.
            resultCallback.onResult(new ClickResult("", e.toString()));
        }
    }
}

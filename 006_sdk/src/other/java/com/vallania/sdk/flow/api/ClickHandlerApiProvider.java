/*
 * Routes ad click requests coming from a flow component to URL handling. execute takes the ad
 * stored under "show_ad" in the flow context and dispatches by method name to the video, URL,
 * end-card or ad-choices handlers. Each handler either reports an error result at once or
 * continues to handleClickUrl or openUrl. handleClickUrl builds a click-data map from the ad, and
 * handleClick turns that map into a ClickRequest resolved by UrlHandler, whose listener forwards
 * the outcome. openUrl opens a URL directly in the in-app or native browser, bypassing click
 * actions.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.vallania.sdk.ads.interstitialads.AdErrorFormatter;
import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.LogMessageBuilder;
import com.vallania.sdk.base.common.ClickActionType;
import com.vallania.sdk.base.common.VallaNiaAds;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ApiClickResult;
import com.vallania.sdk.base.common.ClickActions;
import com.vallania.sdk.base.common.util.BrowserLauncher;
import com.vallania.sdk.base.common.exception.BrowserNotSupportedException;
import com.vallania.sdk.base.common.ClickRequest;
import com.vallania.sdk.base.common.UrlHandler;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Companion;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.config.AdFlowConfig;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.flow.model.ComponentEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ClickHandlerApiProvider implements ApiProvider {
    /**
     * Needs a non-empty "clickUrl" in the map. A missing creativeId becomes "default". The whole
     * map is passed on as the request params, so extra keys such as finalUrl or redirectTimes
     * reach UrlHandler. Setup failures are reported immediately; otherwise the result arrives
     * whenever UrlHandler calls the listener.
     */
    public static void handleClick(HashMap clickData, ApiResultCallback resultCallback) {
        try {
            String clickUrl = (String) clickData.get("clickUrl");
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClick, clickUrl = " + clickUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClick, clickData = " + clickData);
            if (TextUtils.isEmpty(clickUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClick, clickUrl is empty, click false");
                resultCallback.onResult(new ApiClickResult("", "handleClick, clickUrl is empty, click false"));
                return;
            }
            String creativeId = (String) clickData.get("creativeId");
            if (TextUtils.isEmpty(creativeId)) {
                creativeId = "default";
            }

            ClickRequest clickRequest = new ClickRequest();
            clickRequest.creativeId = creativeId;
            clickRequest.params = clickData;
            // Bridges UrlHandler's completion to the caller's callback; this is the only success
            // path out of handleClick.
            clickRequest.listener = new ClickRequest.Listener() {
                @Override
                public void onClickFinish(ApiClickResult apiClickResult) {
                    resultCallback.onResult(apiClickResult);
                }
            };
            // A present but unparseable sequence yields an empty list and falls back to the
            // defaults, the same as having no "clickAction" key at all.
            if (clickData.containsKey("clickAction")) {
                final String clickActionStr = (String) clickData.get("clickAction");
                final ArrayList<ClickActionType> actions = ClickActions.parse(clickActionStr);
                // Fall back to the default actions when none could be parsed
                List<ClickActionType> clickActions = actions;
                if (actions.isEmpty()) {
                    clickActions = ClickActions.defaultActions;
                }
                // Clearing first ensures the request carries exactly one action list rather than
                // appending to whatever it already held.
                clickRequest.actions.clear();
                clickRequest.actions.addAll(clickActions);
            } else {
                final List<ClickActionType> actions = ClickActions.defaultActions;
                clickRequest.actions.clear();
                clickRequest.actions.addAll(actions);
            }

            UrlHandler urlHandler = new UrlHandler(clickRequest);
            Context context = ContextHolder.getInstance().getContext();
            urlHandler.resolveUrl(context, clickUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [ClickHandlerApiProvider] handle failed: ", e));
            resultCallback.onResult(new ApiClickResult("", e.toString()));
        }

    }

    /**
     * Prefers the companion's click-through URL over the video's. For example, video "a" with
     * companion "b" gives "b", and an empty companion URL keeps "a". The chosen URL then goes
     * through the full handleClickUrl pipeline.
     */
    public static void handleAdEndCardClick(AdResponse adResponse, ApiResultCallback resultCallback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdEndCardClick, but videoResponse in adResponse is null");
            resultCallback.onResult(apiClickResult);
            return;
        }

        String clickUrl = videoResponse.getClickThroughUrl();
        Companion companion = videoResponse.getCompanion();
        if (companion != null && !TextUtils.isEmpty(companion.getClickThroughUrl())) {
            clickUrl = companion.getClickThroughUrl();
        }
        if (TextUtils.isEmpty(clickUrl)) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdEndCardClick, but clickUrl in companion is null");
            resultCallback.onResult(apiClickResult);
            return;
        }

        handleClickUrl(adResponse, clickUrl, resultCallback);

    }

    /**
     * Only the first icon's click-through URL is used, and it is opened directly through openUrl,
     * so no click actions or redirect settings apply.
     */
    public static void handleAdChoicesClick(AdResponse adResponse, ApiResultCallback resultCallback) {
        VideoResponse videoResponse = adResponse.getVideoResponse();
        if (videoResponse == null) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdChoicesClick, but videoResponse in adResponse is null");
            resultCallback.onResult(apiClickResult);
            return;
        }

        Icon[] icons = videoResponse.getIcon();
        if (icons == null || icons.length == 0) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdEndCardClick, but icons in videoResponse is null or empty");
            resultCallback.onResult(apiClickResult);
            return;
        }

        // A null first icon fails the click even if later icons are valid.
        Icon icon = icons[0];
        if (icon == null) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdEndCardClick, but icon in icons is null");
            resultCallback.onResult(apiClickResult);
            return;
        }

        String clickUrl = icon.getClickThroughUrl();
        if (TextUtils.isEmpty(clickUrl)) {
            ApiClickResult apiClickResult = new ApiClickResult("", "handleAdVideoClick, but clickUrl in icon is null");
            resultCallback.onResult(apiClickResult);
            return;
        }
        openUrl(clickUrl, resultCallback);
    }

    /**
     * With the in-app agent the URL is launched without a support check. Otherwise it must pass
     * OPEN_NATIVE_BROWSER.supports and is opened with an ACTION_VIEW intent. Any exception becomes
     * a result built from clickUrl and the exception text.
     */
    public static void openUrl(String clickUrl, ApiResultCallback resultCallback) {
        Context context = ContextHolder.getInstance().getContext();
        String result;
        try {
            final Uri intentUri = Uri.parse(clickUrl);
            if (VallaNiaAds.getBrowserAgent() == VallaNiaAds.BrowserAgent.IN_APP) {
                ClickActionType openAppMarket = ClickActions.OPEN_APP_MARKET;
                result = "OPEN_IN_APP_BROWSER";
                BrowserLauncher.launch(context, intentUri, "", false);
            } else {
                String errorMessage = "Unable to load native browser url: " + intentUri;
                Map cache = BrowserLauncher.cache;
                if (!ClickActions.OPEN_NATIVE_BROWSER.supports(intentUri)) {
                    // Thrown into the catch below, so an unsupported URI is reported through the
                    // callback instead of escaping.
                    throw new BrowserNotSupportedException("Browser not support " + intentUri);
                }
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                BrowserLauncher.launch(context, viewIntent, errorMessage);
                result = "OPEN_NATIVE_BROWSER";
            }
            // Success result carries the browser mode name and the click URL twice.
            ApiClickResult apiClickResult = new ApiClickResult(result, clickUrl, clickUrl);
            resultCallback.onResult(apiClickResult);
        } catch (Exception e) {
            result = e.toString();
            ApiClickResult apiClickResult = new ApiClickResult(clickUrl, result);
            resultCallback.onResult(apiClickResult);
        }
    }

    /**
     * Copies only the non-empty ad fields into the map. The native click sequence is stored under
     * "clickAction", which handleClick parses into actions; the web-view sequence goes under a
     * separate key for UrlHandler.
     */
    public static void handleClickUrl(AdResponse adResponse, String clickUrl, ApiResultCallback resultCallback) {
        try {
            HashMap clickData = new HashMap();
            clickData.put("clickUrl", clickUrl);
            if (!TextUtils.isEmpty(adResponse.getFinalUrl())) {
                clickData.put("finalUrl", adResponse.getFinalUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getDefaultUrl())) {
                clickData.put("defaultUrl", adResponse.getDefaultUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getBundle())) {
                clickData.put("bundleId", adResponse.getBundle());
            }

            if (!TextUtils.isEmpty(adResponse.getLandingPageUrl())) {
                clickData.put("landingPageUrl", adResponse.getLandingPageUrl());
            }

            if (!TextUtils.isEmpty(adResponse.getClickNativeSequence())) {
                clickData.put("clickAction", adResponse.getClickNativeSequence());
            }

            if (!TextUtils.isEmpty(adResponse.getClickWebViewSequence())) {
                clickData.put("clickWebViewAction", adResponse.getClickWebViewSequence());
            }

            // Redirect defaults of 10 and 1000 apply only when a config object exists but lacks
            // the keys; a null config leaves both keys out. The inner catch keeps a config failure
            // from blocking the click.
            try {
                JSONObject clickApiConfig = AdFlowConfig.getInstance().getClickApiConfig();
                if (clickApiConfig != null) {
                    int redirectTimes = clickApiConfig.optInt("redirectTimes", 10);
                    clickData.put("redirectTimes", redirectTimes);
                    long redirectTimeOut = clickApiConfig.optLong("redirectTimeOut", 1000);
                    clickData.put("redirectTimeOut", redirectTimeOut);
                }
            } catch (Exception ignore) {

            }
            handleClick(clickData, resultCallback);
        } catch (Exception e) {
            // This path only logs and never invokes the callback.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, AdErrorFormatter.format("    >> [ClickHandlerApiProvider] handleClick failed: ", e));
        }
    }

    /**
     * The caller's callback is held only weakly, so if it has been garbage collected before a
     * result arrives, the result is silently dropped.
     */
    @Override
    public final void execute(String methodName, Object methodParams, ComponentEvent componentEvent, FlowContext flowContext, boolean isCallback, ApiResultCallback resultCallback) {
        WeakReference<ApiResultCallback> callbackWeakReference = new WeakReference<>(resultCallback);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogMessageBuilder.build("handle click start, method = ", methodName));
        long handleClickStartTime = System.currentTimeMillis();
        ApiResultCallback apiResultCallback = new ApiResultCallback() {
            @Override
            public void onResult(ApiClickResult clickResult) {

                ApiResultCallback apiResultCallback = callbackWeakReference.get();
                if (apiResultCallback != null) {
                    apiResultCallback.onResult(clickResult);
                }
            }
        };

        try {
            AdResponse adResponse;
            // This method name opens a fixed URL and needs no ad in the flow context.
            if (TextUtils.equals(methodName, "handleDravivanChoicesClick")) {
                openUrl("https://www.adchoices-info.example/", apiResultCallback);
            } else {
                // A value of another type here throws ClassCastException, which the outer catch
                // reports.
                adResponse = (AdResponse) flowContext.get("show_ad");
                if (adResponse != null) {
                    switch (methodName) {
                        case "handleVideoClick":
                            VideoResponse videoResponse = adResponse.getVideoResponse();
                            if (videoResponse == null) {
                                apiResultCallback.onResult(new ApiClickResult("", "handleAdEndCardClick, but videoResponse in adResponse is null"));
                                return;
                            }
                            String clickUrl = videoResponse.getClickThroughUrl();
                            if (TextUtils.isEmpty(clickUrl)) {
                                apiResultCallback.onResult(new ApiClickResult("", "handleAdVideoClick, but clickUrl in videoResponse is null"));
                                return;
                            }
                            handleClickUrl(adResponse, clickUrl, apiResultCallback);
                            break;
                        case "handleUrlClick":
                            String clickUrl2 = null;
                            // The URL must come from the component event's data as a String; any
                            // other type leaves it null and fails below.
                            if (componentEvent != null) {
                                HashMap data = componentEvent.data;
                                if (data != null) {
                                    Object value = data.get("clickUrl");
                                    if (value != null && value instanceof String) {
                                        clickUrl2 = (String) value;
                                    }
                                }
                            }
                            if (TextUtils.isEmpty(clickUrl2)) {
                                apiResultCallback.onResult(new ApiClickResult("", "handleUrlClick, but clickUrl is null"));
                                return;
                            }
                            handleClickUrl(adResponse, clickUrl2, apiResultCallback);
                            break;

                        case "handleEndCardClick":
                            handleAdEndCardClick(adResponse, apiResultCallback);
                            break;

                        case "handleAdChoicesClick":
                            handleAdChoicesClick(adResponse, apiResultCallback);
                            break;
                        // An unrecognised method name is reported as unsupported rather than
                        // thrown.
                        default:
                            String errorMessage = "ClickHandlerApiProvider Unknown method: ".concat(methodName);
                            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMessage);
                            String message = "not support method: ".concat(methodName);
                            ApiClickResult apiClickResult = new ApiClickResult("", message);
                            apiResultCallback.onResult(apiClickResult);
                    }

                } else {
                    // Every ad-based method needs the shown ad, so none can proceed without it.
                    String errorMessage = "handle click method, adResponse is null, methodName = " + methodName;
                    ApiClickResult apiClickResult = new ApiClickResult("", errorMessage);
                    apiResultCallback.onResult(apiClickResult);
                }
            }


        } catch (Exception e) {
            // Catches failures from any branch, including casts and NullPointerException from a
            // null methodName in the switch, and reports them through the wrapped callback.
            String msg = LogMessageBuilder.build("ClickHandlerApiProvider execute failed: ", methodName);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, msg, e);
            apiResultCallback.onResult(new ApiClickResult("", e.toString()));
        }

    }

}

/*
 * Runs one ad web view through its lifecycle in response to named API calls. execute first builds
 * a DataInfo from the "webViewParams" map and the "show_ad" response in the shared
 * ComponentContext, then hands off to the handler for that API name. handleCreate stores the view
 * under "temp_webView", and every later handler reads it back through getWebView, so "create" must
 * succeed before the other calls can do anything. Results go to the callback as a Boolean, a view,
 * an Exception or a String, and "destroy" removes both context entries it uses.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.DisplayType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdView;
import com.vallania.sdk.base.common.webview.WebViewValidator;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.MessageUtils;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentIntermediateState;
import com.vallania.sdk.base.common.view.AdViewController;

import java.util.Map;

/**
 * WebView 模块控制层 API 实现类
 */
public class WebViewApiProvider implements ApiProvider {

    /**
     * Plain holder for one call's inputs, rebuilt from the context on each execute; any value that
     * is missing or of the wrong type stays at its default (null, or false for useMraid).
     */
    public static class DataInfo {
        public AdResponse adResponse;
        public boolean useMraid;
        public AdWebViewListener listener;
        public String url;
        public DisplayType displayType;
    }

    /**
     * Returns null when either "webViewParams" or "show_ad" is missing from the context, so
     * execute rejects every API name, including "destroy", in that case.
     */
    public static DataInfo buildDataInfo(ComponentContext context) {
        Map<String, Object> param = (Map<String, Object>) context.get("webViewParams");
        if (param == null) {
            return null;
        }
        DataInfo dataInfo = new DataInfo();
        AdResponse adResponse = (AdResponse) context.get("show_ad");
        if (adResponse == null) {
            return null;
        }
        Object paramUrl = param.get("urlParams");
        Object paramMraid = param.get("mraidParams");
        Object paramListener = param.get("listenerParams");
        Object paramDisplayType = param.get("displayTypeParams");
        dataInfo.adResponse = adResponse;
        if (paramUrl instanceof String) {
            dataInfo.url = (String) paramUrl;
        }
        // Only an Integer equal to 1 turns MRAID on: 1 gives true, while 0, the String "1" or a
        // Long 1L all leave useMraid false.
        if (paramMraid instanceof Integer) {
            dataInfo.useMraid = (int) paramMraid == 1;
        }
        if (paramListener instanceof AdWebViewListener) {
            dataInfo.listener = (AdWebViewListener) paramListener;
        }
        if (paramDisplayType instanceof DisplayType) {
            dataInfo.displayType = (DisplayType) paramDisplayType;
        }
        return dataInfo;
    }


    /**
     * The view is built with the application context from AppContextHolder, not from the
     * ComponentContext; on success the callback gets true, and each failure, thrown or detected,
     * is passed to it as an exception.
     */
    public static void handleCreate(DataInfo dataInfo, ComponentContext context, ApiResultCallback callback) {
        try {
            AdResponse adResponse = dataInfo.adResponse;
            if (adResponse == null) {
                IllegalArgumentException error = new IllegalArgumentException("create, adResponse is null");
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            Context contextTemp = AppContextHolder.getInstance().getContext();
            if (contextTemp == null) {
                IllegalArgumentException error = new IllegalArgumentException("create, contextTemp is null");
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            // Both flags are false when displayType is null. Traced through the constructor
            // arguments below: END_CARD gives (true, true), INTERSTITIAL gives (true, false), and
            // any other type gives (false, false).
            boolean isInterstitial = dataInfo.displayType == DisplayType.INTERSTITIAL;
            boolean isEndCard = dataInfo.displayType == DisplayType.END_CARD;
            AdViewController webView;
            if (dataInfo.useMraid) {
                webView = new MraidAdView(contextTemp, adResponse, (isInterstitial || isEndCard), isEndCard);
                ((MraidAdView) webView).setAdWebViewListener(dataInfo.listener);
            } else {
                // This view is built with no container: BannerAdView's first parameter is a
                // FrameLayout, not a Context.
                webView = new BannerAdView(null, adResponse, isEndCard);
                ((BannerAdView) webView).adWebViewListener = dataInfo.listener;
            }
            //处理生命周期，保存
            context.put("temp_webView", webView);
            //创建成功
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider create WebView ");
            // Creating again replaces any view already stored under "temp_webView" without
            // releasing it.
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider handleCreate failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Needs a view stored by "create". The URL comes from "urlParams" and is checked before
     * anything is loaded, so a rejected URL leaves the view untouched.
     */
    public static void handleLoad(DataInfo dataInfo, ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            String url = dataInfo.url;
            // The string must be non-empty and pass WebViewValidator.isBase64; it is then passed
            // to loadUrl unchanged, not decoded here.
            if (TextUtils.isEmpty(url) || !WebViewValidator.isBase64(url)) {
                IllegalArgumentException error = new IllegalArgumentException("templateUrl is null or not base64");
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            webView.loadUrl(url);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider WebView load");
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider handleLoad failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Passes the view's own isReady result to the callback, so false means the view exists but is
     * not ready, while a missing view arrives as an exception.
     */
    public static void handleIsReady(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            boolean isReady = webView.isReady();
            if (callback != null) {
                callback.onResult(isReady);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider isReady = " + isReady);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider pause failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * The callback gets no result when this succeeds; it is called only with an error when no view
     * is stored, or with false when the call throws.
     */
    public static void handlePaused(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            webView.close();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider handlePaused");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider pause failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * As with pausing, the callback hears nothing on success, only an exception for a missing view
     * or false when the call throws.
     */
    public static void handleResumed(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            webView.release();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider handleResumed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider resume failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Applies the listener read from "listenerParams", which may be null if that entry was absent
     * or was removed by clearListener.
     */
    public static void handleSetListener(DataInfo dataInfo, ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            webView.setAdWebViewListener(dataInfo.listener);
            if (callback != null) {
                callback.onResult(true);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider WebView setListener");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Removing "listenerParams" as well keeps later calls from restoring the old listener, because
     * buildDataInfo rebuilds DataInfo from that map on every execute.
     */
    public static void handleClearListener(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            webView.setAdWebViewListener(null);
            // The map is shared through the context, so this removal is visible to every later
            // call on the same context.
            Map<String, Object> param = (Map<String, Object>) context.get("webViewParams");
            if (param != null) {
                param.remove("listenerParams");
            }
            if (callback != null) {
                callback.onResult(true);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider WebView setListener");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Ends the lifecycle: after the params entry is removed here, buildDataInfo returns null and
     * execute answers false for every API name until new params are put into the context.
     */
    public static void handleDestroy(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            // The map is emptied before its entry is removed, so any other holder of the same map
            // also sees it empty.
            Map<String, Object> param = (Map<String, Object>) context.get("webViewParams");
            if (param != null) {
                param.clear();
            }
            context.remove("webViewParams");
            AdViewController webView = (AdViewController) temp;
            webView.show();
            if (callback != null) {
                callback.onResult(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
        //清理缓存
        try {
            // Reached after success or a caught exception; the early return for a missing view
            // skips this step, leaving whatever non-view value is under "temp_webView" in place.
            if (context != null) {
                context.remove("temp_webView");
            }
        } catch (Exception e) {
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider WebView destroyed");
    }

    /**
     * The callback receives the stored view object itself, which the caller can attach to its
     * layout; when the lookup throws it gets false instead.
     */
    public static void handleGetView(ComponentContext context, ApiResultCallback callback) {
        try {
            Object temp = getWebView(context);
            if (temp instanceof String) {
                IllegalArgumentException error = new IllegalArgumentException((String) temp);
                if (callback != null) {
                    callback.onResult(error);
                }
                return;
            }
            AdViewController webView = (AdViewController) temp;
            if (callback != null) {
                callback.onResult(webView);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "WebViewApiProvider getView failed", e);
            if (callback != null) {
                callback.onResult(false);
            }
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider handleGetView");
    }

    //公用函数，不能抛错
    public static Object getWebView(ComponentContext context) {
        // Never throws: it returns either the stored view or a String describing why there is
        // none, and callers tell the two apart with instanceof String.
        if (context == null) {
            return "getWebView, context is null";
        }
        try {
            Object temp = context.get("temp_webView");
            // A value under "temp_webView" that is not an AdViewController, including null when
            // "create" has not run, gives the same "not a BaseAdView" message.
            if (temp instanceof AdViewController) {
                return temp;
            }
            return "getWebView, webView is not a BaseAdView";
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [WebViewApiProvider] getWebView Failed: ", e));
            return "getWebView, default";
        }
    }

    /**
     * Any call with incomplete context data answers false before the API name is even checked, so
     * an unknown name only gets its String error once "webViewParams" and "show_ad" are both
     * present.
     */
    @Override
    public final void execute(String apiName, Object param, ComponentIntermediateState state, ComponentContext context, boolean isRetry, ApiResultCallback callback) {
        try {
            DataInfo dataInfo = buildDataInfo(context);
            if (dataInfo == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider  " + "Execute failed: " + apiName + "  param is not a DataInfo");
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider execute: " + apiName);
            // The switch on a null apiName throws a NullPointerException; it is caught below, so
            // the callback gets a String error rather than an exception.
            switch (apiName) {

                case "create": {
                    handleCreate(dataInfo, context, callback);
                }
                break;

                case "load": {
                    handleLoad(dataInfo, context, callback);
                }
                break;

                case "is_ready": {
                    handleIsReady(context, callback);
                }
                break;

                case "paused": {
                    handlePaused(context, callback);
                }
                break;

                case "resumed": {
                    handleResumed(context, callback);
                }
                break;

                case "setListener": {
                    handleSetListener(dataInfo, context, callback);
                }
                break;

                case "clearListener": {
                    handleClearListener(context, callback);
                }
                break;

                case "getView": {
                    handleGetView(context, callback);
                }
                break;

                case "destroy": {
                    handleDestroy(context, callback);
                }
                break;

                // Unknown names are reported as a String rather than an Exception, so callers must
                // handle both error forms.
                default: {
                    String error = "Unknown method: " + apiName;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider  " + error);
                    if (callback != null) {
                        callback.onResult(error);
                    }
                }
                break;
            }
        } catch (Exception e) {
            // This String carries the exception's toString, while the full throwable goes only to
            // the log.
            String error = " execute failed: " + apiName + "  Exception = " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, MessageUtils.join("WebViewApiProvider execute failed: ", apiName), e);
            if (callback != null) {
                callback.onResult(error);
            }
        }
    }
}

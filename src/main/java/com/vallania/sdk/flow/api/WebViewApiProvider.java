/*
 * Exposes a web-view component to a flow engine that calls it by method name: execute parses the
 * parameters from the ComponentContext, then sends the call to one static handler. All state lives
 * in that context. The "webViewParams" map and the "show_ad" response are inputs. "create" stores
 * the built view under "temp_webView", and every other handler reads it back through getWebView,
 * so "create" has to run before the others. "destroy" removes both the parameters map and the
 * stored view. Results go back only through the callback, as a Boolean, an Exception, the view
 * object or a message string.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.DisplayType;
import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.StringUtils;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.mraid.MraidAdWebView;
import com.vallania.sdk.base.common.mraid.v2.MraidV2Ad;
import com.vallania.sdk.base.common.mraid.v2.MraidAdView;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.common.webview.WebResourceCache;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ApiRequest;
import com.vallania.sdk.flow.model.ComponentIntermediateState;

import java.util.Map;

/**
 * Has no fields of its own, and every handler is static, so whatever is kept between calls sits in
 * the ComponentContext that is passed in.
 */
public class WebViewApiProvider implements ApiProvider {

    /**
     * 参数数据类，用于存储解析后的WebView参数
     */
    public static class DataInfo {
        public String templateUrl;           // 模板URL
        /**
         * Stays 0 when "mraidParams" is missing or is not an Integer, and with the refactor flag
         * off a 0 makes createView build a BannerAdView.
         */
        public int mraidMode;               // MRAID模式
        public AdWebViewListener listener;   // WebView监听器
        /**
         * Stays null when "displayTypeParams" is missing or of another type, and createView then
         * treats the view as neither interstitial nor end card.
         */
        public DisplayType displayType;
        /**
         * parseDataInfo always sets this to a non-null response, because it returns null instead
         * when "show_ad" is missing.
         */
        public AdResponse adResponse;
    }

    /**
     * 解析组件上下文中的WebView参数
     *
     * @param componentContext 组件上下文
     * @return 解析后的DataInfo对象，失败返回null
     */
    public static DataInfo parseDataInfo(ComponentContext componentContext) {
        // Unchecked cast: if the entry is not a Map, a ClassCastException is thrown here and
        // execute's catch reports it as a message string.
        Map<String, Object> params = (Map<String, Object>) componentContext.get("webViewParams");
        if (params == null) {
            return null;
        }

        DataInfo dataInfo = new DataInfo();
        // Both "webViewParams" and "show_ad" are required, and without either one execute answers
        // FALSE for every method, destroy included.
        AdResponse adResponse = (AdResponse) componentContext.get("show_ad");
        if (adResponse == null) {
            return null;
        }

        Object objUrl = params.get("urlParams");
        Object objMraid = params.get("mraidParams");
        Object objListener = params.get("listenerParams");
        Object objDisplayType = params.get("displayTypeParams");
        dataInfo.adResponse = adResponse;

        // Each optional value is copied only when its runtime type matches, so a wrong type leaves
        // the default (null or 0) in place instead of failing.
        if (objUrl instanceof String) dataInfo.templateUrl = (String) objUrl;
        if (objMraid instanceof Integer) dataInfo.mraidMode = (Integer) objMraid;
        if (objListener instanceof AdWebViewListener) dataInfo.listener = (AdWebViewListener) objListener;
        if (objDisplayType instanceof DisplayType) dataInfo.displayType = (DisplayType) objDisplayType;
        return dataInfo;
    }

    public static AdWebViewController createView(DataInfo dataInfo, Context context,
                                                 AdResponse adResponse) {
        // END_CARD gives isInterstitial true and isEndCard true, INTERSTITIAL gives true and
        // false, and any other value or null gives false and false.
        boolean isInterstitial = dataInfo.displayType == DisplayType.INTERSTITIAL
                | dataInfo.displayType == DisplayType.END_CARD;
        boolean isEndCard = dataInfo.displayType == DisplayType.END_CARD;
        AdWebViewController adWebView;
        // The refactor flag is checked first. When it equals 1, mraidMode is passed through
        // whatever its value is. Otherwise mraidMode 0 picks BannerAdView, which receives null
        // where the other types receive a Context, and any other value picks MraidAdWebView.
        if (adResponse.getEnabledMraidRefactor() == 1) {
            MraidV2Ad mraidAd = new MraidV2Ad(context, adResponse);
            mraidAd.isInterstitial = isInterstitial;
            mraidAd.isEndCard = isEndCard;
            mraidAd.mraid = dataInfo.mraidMode;
            adWebView = new MraidAdView(mraidAd);
        } else {
            if (dataInfo.mraidMode == 0) {
                adWebView = new BannerAdView(null, adResponse, isEndCard);
            } else {
                adWebView = new MraidAdWebView(context, adResponse, isInterstitial, isEndCard);
            }
        }
        // The listener from the parameters is attached at creation, and it may be null when
        // "listenerParams" was absent.
        adWebView.setAdWebViewListener(dataInfo.listener);
        return adWebView;
    }

    /**
     * 创建WebView实例
     *
     * @param dataInfo         数据信息
     * @param componentContext 组件上下文
     * @param callback         结果回调
     */
    public static void handleCreate(DataInfo dataInfo, ComponentContext componentContext,
                                    ApiResultCallback callback) {
        try {

            // When the call comes through execute this is never null; the check covers callers
            // that build a DataInfo themselves.
            AdResponse adResponse = dataInfo.adResponse;
            if (adResponse == null) {
                Exception e = new IllegalArgumentException("create, adResponse is null");
                if (callback != null) callback.onResult(e);
                return;
            }
            // 获取Context
            Context contextTemp = AppContextHolder.getInstance().getContext();
            if (contextTemp == null) {
                Exception e = new IllegalArgumentException("create, contextTemp is null");
                if (callback != null) callback.onResult(e);
                return;
            }
            AdWebViewController adWebView;
            adWebView = createView(dataInfo, contextTemp, adResponse);
            // Later handlers find the view only under this key; a second create replaces the
            // stored entry.
            componentContext.put("temp_webView", adWebView);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider create WebView ");
            if (callback != null) {
                callback.onResult((Object) Boolean.TRUE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider handleCreate failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    /**
     * Returns either the stored controller or a String that says why none is available, and
     * callers test for String and wrap it in an IllegalArgumentException. For example, a missing
     * key yields null, which fails instanceof, so the result is the "not a BaseAdView" message.
     */
    public static Object getWebView(ComponentContext componentContext) {
        try {
            if (componentContext != null) {
                Object obj = componentContext.get("temp_webView");
                if (obj instanceof AdWebViewController) {
                    return obj;
                } else {
                    return "getWebView, webView is not a BaseAdView";
                }
            } else {
                return "getWebView, context is null";
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.concat("    >> [WebViewApiProvider] getWebView Failed: ", e));
        }
        // Reached only when reading from the context throws, since every other path returns
        // earlier.
        return "getWebView, default";
    }

    /**
     * 加载HTML内容
     *
     * @param dataInfo         数据信息
     * @param componentContext 组件上下文
     * @param callback         结果回调
     */
    public static void handleLoad(DataInfo dataInfo, ComponentContext componentContext,
                                  ApiResultCallback callback) {
        // Load works only after create; otherwise getWebView's message comes back as an
        // IllegalArgumentException.
        try {
            // 获取WebView实例
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            // 加载HTML内容
            if (!TextUtils.isEmpty(dataInfo.templateUrl) && WebResourceCache.isBase64(dataInfo.templateUrl)) {
                ((AdWebViewController) webView).loadUrl(dataInfo.templateUrl);
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        "WebViewApiProvider WebView load");
                if (callback != null) callback.onResult((Object) Boolean.TRUE);

            } else {
                Exception e = new IllegalArgumentException("templateUrl is null or not base64");
                if (callback != null) callback.onResult(e);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider handleLoad failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void handleIsReady(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            // The callback gets the Boolean from isReady before it is logged, and a failure inside
            // isReady reaches the callback as the Exception itself.
            boolean ready = ((AdWebViewController) webView).isReady();
            if (callback != null) {
                callback.onResult((Object) ready);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "WebViewApiProvider isReady = " + ready);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider pause failed", e);
            if (callback != null) {
                callback.onResult(e);
            }
        }
    }

    public static void handlePaused(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            ((AdWebViewController) webView).pause();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "WebViewApiProvider handlePaused");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider pause failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
    }

    public static void handleResumed(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            ((AdWebViewController) webView).resume();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "WebViewApiProvider handleResumed");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider resume failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
    }

    public static void handleSetListener(DataInfo dataInfo, ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            ((AdWebViewController) webView).setAdWebViewListener(dataInfo.listener);
            if (callback != null) {
                callback.onResult((Object) Boolean.TRUE);

            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "WebViewApiProvider WebView setListener");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
    }

    public static void handleClearListener(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            ((AdWebViewController) webView).setAdWebViewListener(null);

            Map<String, Object> webViewParams = (Map<String, Object>) componentContext.get("webViewParams");
            if (webViewParams != null) {
                Map<String, Object> params = (Map<String, Object>) componentContext.get("webViewParams");
                if (params != null) {
                    params.remove("listenerParams");
                }
            }

            if (callback != null) {
                callback.onResult((Object) Boolean.TRUE);

            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "WebViewApiProvider WebView setListener");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
    }

    public static void handleGetView(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            if (callback != null) {
                // Hands the controller object itself to the caller, which can then add it to a
                // layout.
                callback.onResult(webView);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider getView failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
        // Logged after every outcome, including the early return's absence only: an early return
        // skips this line.
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "WebViewApiProvider handleGetView");
    }


    /**
     * 销毁WebView实例
     *
     * @param componentContext 组件上下文
     * @param callback         结果回调
     */
    public static void handleDestroy(ComponentContext componentContext, ApiResultCallback callback) {
        try {
            // 获取WebView实例
            Object webView = getWebView(componentContext);
            if (webView instanceof String) {
                Exception e = new IllegalArgumentException(String.valueOf(webView));
                if (callback != null) callback.onResult(e);
                return;
            }
            // 获取并清理WebView参数
            Map<String, Object> params = (Map<String, Object>) componentContext.get("webViewParams");
            if (params != null) {
                params.clear();
            }
            // After this, parseDataInfo returns null for the context, so later execute calls
            // answer FALSE until "webViewParams" is put back.
            componentContext.remove("webViewParams");
            ((AdWebViewController) webView).destroy();
            if (callback != null) callback.onResult((Object) Boolean.TRUE);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "WebViewApiProvider destroy failed", e);
            if (callback != null) {
                callback.onResult((Object) Boolean.FALSE);
            }
        }
        // Runs after success or after a caught exception, but not after the early return when no
        // view was found, and it keeps the stored view from outliving destroy.
        try {
            if (componentContext != null) {
                componentContext.remove("temp_webView");
            }
        } catch (Exception ignored) {
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "WebViewApiProvider WebView destroyed");
    }

    @Override
    public final void execute(String method, Object action, ComponentIntermediateState apiRequest,
                              ComponentContext params, boolean isClick, ApiResultCallback callback) {
        try {
            // Parsing comes before dispatch for every method, so even destroy or getView fails
            // with FALSE when the inputs are missing.
            DataInfo dataInfo = parseDataInfo(params);
            if (dataInfo == null) {
                String errorMsg = "Execute failed: " + method + "  param is not a DataInfo";
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider  " + errorMsg);
                if (callback != null) callback.onResult((Object) Boolean.FALSE);
                return;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider execute: " + method);
            // Names are matched exactly and case-sensitively; a null method throws here and ends
            // in the catch below.
            switch (method) {
                case "create":
                    handleCreate(dataInfo, params, callback);
                    break;
                case "destroy":
                    handleDestroy(params, callback);
                    break;
                case "load":
                    handleLoad(dataInfo, params, callback);
                    break;
                case "resumed":
                    handleResumed(params, callback);
                    break;
                case "paused":
                    handlePaused(params, callback);
                    break;
                case "setListener":
                    handleSetListener(dataInfo, params, callback);
                    break;
                case "clearListener":
                    handleClearListener(params, callback);
                    break;
                case "getView":
                    handleGetView(params, callback);
                    break;
                case "is_ready":
                    handleIsReady(params, callback);
                    break;
                default:
                    String errorMsg = "Unknown method: ".concat(method);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "WebViewApiProvider  " + errorMsg);
                    // An unknown name is reported as a String message, not as a Boolean or an
                    // Exception, so callers must handle all three result types.
                    if (callback != null) callback.onResult(errorMsg);
            }
        } catch (Exception e) {
            // Any exception not handled by a handler, such as a bad cast in parseDataInfo, reaches
            // the callback as this message string.
            String errorMsg = " execute failed: " + method + "  Exception = " + e;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    StringUtils.concat("WebViewApiProvider execute failed: ", method), e);
            if (callback != null) callback.onResult(errorMsg);
        }
    }
}

package com.vallania.sdk.base.common.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.vallania.sdk.base.common.banner.BannerAdView;

import org.json.JSONObject;

/**
 * The "sdk" object a web ad's page calls: sdk.postMessage(action, paramsJson), or
 * sdk.postMessage('{"action":..., "params":{...}}'). Each message is handled on the main thread by
 * WebViewMessageTask.
 */
public final class JsBridge {
    public BannerAdView adView;
    public AdWebView webView;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    @JavascriptInterface
    public void postMessage(String action, String params) {
        JSONObject json = null;
        if (!TextUtils.isEmpty(params)) {
            try {
                json = new JSONObject(params);
            } catch (Exception ignored) {
            }
        }
        mainHandler.post(new WebViewMessageTask(this, action, json));
    }

    @JavascriptInterface
    public void postMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            JSONObject params = json.optJSONObject("params");
            mainHandler.post(new WebViewMessageTask(this, json.optString("action"), params));
        } catch (Exception ignored) {
        }
    }

    /**
     * The page asked to close or go back: the ad is closed like a close click.
     */
    public void onClose() {
        BannerAdView view = adView;
        if (view != null && view.adWebViewListener != null) {
            view.adWebViewListener.onCloseClicked();
        }
    }

    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        adView = null;
        webView = null;
    }
}

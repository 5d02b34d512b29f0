/*
 * Shows an ad page in a WebView inside a caller-supplied FrameLayout. The constructor builds the
 * page URL with the response's orientation applied. initWebView then creates the view and attaches
 * the page client, the click listener and a JsBridge exposed to page script as "sdk". It then
 * calls loadAdUrl, which starts the load and schedules a render timeout. onResume and onPause
 * forward lifecycle to the page as script calls, and errors reach the component once through
 * reportError. destroy removes views and the pending timeout, and releases the WebView a second
 * later on the main thread.
 */
package com.vallania.sdk.base.common.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.ContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorHolder;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.view.AdViewCallbacks;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.JsBridge;
import com.vallania.sdk.base.common.webview.WebLoadResult;
import com.vallania.sdk.base.common.webview.WebViewScriptTask;
import com.vallania.sdk.base.common.webview.WebViewTask;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.TemplateBannerComponent;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AdBannerView implements AdViewCallbacks {

    public FrameLayout container;
    public TemplateBannerComponent component;
    public final AdResponse adResponse;
    public ApiEntry adLoader;
    // 加载广告的 Url
    public String pageUrl;
    // JSBridge，用于 JS 与 SDK 之间的通讯
    public JsBridge jsBridge;
    // 加载广告页面的 WebView
    public AdWebView webView;

    /**
     * Once set, initWebView returns immediately and further reportError calls are ignored, so the
     * component hears of at most one failure.
     */
    public boolean errorReported = false;
    public volatile boolean destroyed = false;
    public volatile boolean hasLoaded = false;

    public final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Holds the finished and impressed flags that canImpress reads under its read lock.
     */
    public final SceneCallback impressionState = new SceneCallback();

    /**
     * Posted in loadAdUrl with the configured render timeout and removed in destroy.
     */
    public final SubSceneCallback timeoutRunnable = new SubSceneCallback(this);

    public AdBannerView( FrameLayout frameLayout, AdResponse adResponse) {
        this.container = frameLayout;
        System.currentTimeMillis();

        this.adResponse = adResponse;
        adLoader = new ApiEntry(this);
        pageUrl = "https://cdn.sdk.example/";
        if (!TextUtils.isEmpty(pageUrl)) {
            // SdkUtil.handleAdUrl applies the response's orientation to the page URL.
            int orientation = adResponse.getOrt();
            // 处理 pageUrl 参数，设置广告卡的横竖屏
            pageUrl = SdkUtil.handleAdUrl(ContextHolder.getInstance().getContext(), pageUrl, orientation);
            DeveloperLog.LogD("pageUrl  = " + pageUrl);

        }
    }

    @Override
    public void initWebView() {

        if (errorReported) {
            return;
        }
        String pageUrlStr = pageUrl;
        try {

            webView = new AdWebView(ContextHolder.getInstance().getContext());
            // Detaches the view from any existing parent, since addView throws
            // IllegalStateException for a child that already has one.
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(webView, webParams);

            TimeoutGuardedCallback clientJsHandler = new TimeoutGuardedCallback(this, adLoader, adResponse);
            // 用于接收网页加载相关回调
            webView.setWebViewClient(clientJsHandler);
            // 用于接收页面点击事件回调
            webView.setOnClickListener(new ApiCallback(this));
            // An existing bridge is reused; its adView and webView are re-pointed to this instance
            // and the new view.
            if (jsBridge == null) {
                jsBridge = new JsBridge();
            }

            jsBridge.adView = this;
            // webView 对象用到了 jsBridge
            if (webView != null) {
                jsBridge.webView = webView;
                // Page script reaches the bridge under the global name "sdk".
                webView.addJavascriptInterface(jsBridge, "sdk");
            }
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            System.currentTimeMillis();

            loadAdUrl(pageUrlStr);

        } catch (Exception ex) {
            DeveloperLog.LogE(ex.getMessage());
            reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
        }
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
    public void loadAdUrl(String url) {
        DeveloperLog.LogD("AdView loadAdUrl:" + url);
        // 加载广告渲染页面回调
        if (component != null) {
            component.onLoadStart();
        }


        // If the load cannot start, the error carries the result's detail and no timeout is
        // scheduled, so the timeout only runs for loads that began.
        WebLoadResult webState = SdkUtil.loadWebView(webView, url, adResponse);
        if (webState != WebLoadResult.SUCCESS) {
            reportError(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, webState.detail));
            return;
        }

        // The delay comes from the renderTimeout value in AdSettings config.
        ExecutorHolder.DEFAULT.handler.postDelayed(timeoutRunnable, AdSettings.INSTANCE.config.renderTimeout);
        ExecutorHolder.DEFAULT.execute(new WebViewTask(webView));
    }

    @Override
    public void onResume(Activity activity) {
        if (jsBridge != null) {
            AdWebView bridgeWebView = jsBridge.webView;
            // Posted to the view rather than run here, so the task runs on the view's UI thread.
            String script = "javascript:resumeAd()";
            if (bridgeWebView != null && !TextUtils.isEmpty(script)) {
                DeveloperLog.LogD("WebViewUtil:sendEvent", script);
                bridgeWebView.post(new WebViewScriptTask(bridgeWebView, script));
            }
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (jsBridge != null) {
            AdWebView bridgeWebView = jsBridge.webView;
            String script = "javascript:pauseAd()";
            if (bridgeWebView != null && !TextUtils.isEmpty(script)) {
                DeveloperLog.LogD("WebViewUtil:sendEvent", script);
                bridgeWebView.post(new WebViewScriptTask(bridgeWebView, script));
            }
        }
    }

    /**
     * Returns true while the ad may still count an impression, and a null response always allows
     * it. Under "finish_and_imp" it stays true until both flags are set: finished true and
     * impressed false gives true. Once both flags are true, it falls through to the impressed
     * check and returns false. For any other condition type, the result is simply the negation of
     * impressed.
     */
    public boolean canImpress() {
        if (adResponse == null) {
            return true;
        }
        // finish_and_imp 条件下，两种状态都满足之前仍可曝光
        if("finish_and_imp".equals(adResponse.getImpConditionType())) {
            boolean finishedAndImpressed;
            impressionState.lock.readLock().lock();
            try {
                finishedAndImpressed = impressionState.finished && impressionState.impressed;
            } finally {
                impressionState.lock.readLock().unlock();
            }
            if(!finishedAndImpressed) {
                return true;
            }
        }
        boolean impressed;
        impressionState.lock.readLock().lock();
        try {
            impressed = impressionState.impressed;
        } finally {
            impressionState.lock.readLock().unlock();
        }
        return !impressed;
    }

    /**
     * Forwards only the first error, together with hasLoaded. With no component, the error is
     * still marked as reported and then dropped.
     */
    public void reportError(ComponentError error) {
        if (errorReported) {
            return;
        }
        errorReported = true;
        if (component != null) {
            component.callbackAdShowFailed(error, hasLoaded);
        }
    }

    @Override
    public void destroy() {
        // Taking and releasing the write lock waits until no canImpress call holds the read lock
        // before the state is reset.
        impressionState.lock.writeLock().lock();
        impressionState.lock.writeLock().unlock();
        impressionState.setState(false);

        if (container != null) {
            container.removeAllViews();
        }

        if(jsBridge != null) {
            jsBridge.destroy();
            jsBridge = null;
        }

        // Removes a pending timeout so it cannot fire after teardown.
        ExecutorHolder.DEFAULT.handler.removeCallbacks(timeoutRunnable);

        if (webView != null) {
            // Release is delayed by 1000 ms on the main looper. Until then webView still refers to
            // the old view; the lambda clears it.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(() -> {
                if (webView != null) {
                    webView.release();
                }
                webView = null;
            }, 1000L);
        }

        // With component cleared, a later reportError marks the error as reported but notifies no
        // one.
        component = null;
        adLoader = null;
        container = null;


    }
}

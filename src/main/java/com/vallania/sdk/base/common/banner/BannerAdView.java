/*
 * Hosts an ad page in a WebView that is created lazily inside a container and bridged to page
 * script as "sdk". loadUrl creates the view through show, then loads the configured base page with
 * the ad's access URL via loadBaseUrl. For non-delayed ads it also arms a timeout. Failures from
 * loading, the timeout and teardown paths go through notifyFailed or notifyFailedWithReport; these
 * share the failed flag, so after the first one later failures are dropped. Readiness is read from
 * a BannerState under its read-write lock, with the rule chosen by delayed mode and the response's
 * impression condition. pause and destroy drive the page's pauseAd and resumeAd scripts and the
 * client's resumed flag.
 */
package com.vallania.sdk.base.common.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.ExecutorHub;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.SettingsHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.view.AdWebViewController;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.JsBridge;
import com.vallania.sdk.base.common.webview.JsEvalTask;
import com.vallania.sdk.base.common.webview.LoadResult;
import com.vallania.sdk.base.common.webview.LoadWebViewTask;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @Description: WebView 渲染的广告视图
 *
 */
public final class BannerAdView implements AdWebViewController {

    // --var---------------------------------------------------------------------
    public AdWebView webView;
    /** WebView 事件监听器 */
    public AdWebViewClient webViewClient = null;
    /**
     * Parent for the WebView; when null, show still creates the view but does not attach it
     * anywhere.
     */
    public FrameLayout container;
    public JsBridge jsBridge;
    /**
     * Handed to each AdWebViewClient that show creates.
     */
    public AdLoadHandler loader;
    /**
     * Combined with the client's delayed and resumed state to decide whether a render crash
     * happened while showing.
     */
    public volatile boolean visible = false;
    public String baseUrl;
    /**
     * Once true, loadUrl does nothing, isReady returns false and both notify methods return early;
     * it is set by those methods and by AdWebViewClient on a render crash.
     */
    public boolean failed = false;
    /**
     * Passed as the showing flag of onAdFailedWithReport.
     */
    public volatile boolean reportOnError = false;
    /** CAS guard ensuring the load timeout fires onAdFailed only once */
    public final AtomicBoolean timeoutFired = new AtomicBoolean(false);

    /**
     * Impression flags shared with other code; isReady reads them under their lock's read lock.
     */
    public final BannerState impressionState = new BannerState();
    public final AdResponse adResponse;
    // 是否已创建 WebView
    public boolean webViewCreated = false;
    // 是否是交互式广告
    public boolean delayedTimeout = false;
    // 我们应用是否处于交互状态
    public boolean paused = false;

    /**
     * Replaced by the URL that SdkUtil.loadWebView returns when it is a String, otherwise left
     * empty.
     */
    public String loadedUrl = "";
    /**
     * A single instance per view, so loadAd's removeCallbacks can cancel the one that loadBaseUrl
     * posted.
     */
    public final LoadTimeoutTask loadTimeoutTask = new LoadTimeoutTask(this);
    /**
     * 广告事件监听器
     */
    public AdWebViewListener adWebViewListener;

    // --ver------------------------------------------------------------------------------------------------------
    @Override
    public WebView getWebView() {
        return webView;
    }

    /**
     * Checks in order: failed or a missing response means not ready. Delayed mode uses
     * delayedImpressed. Otherwise an impConditionType of "finish_and_imp" defers to
     * isFinishAndImp, and any other type uses impressed; e.g. a non-delayed ad of another type is
     * ready once impressed is true.
     */
    @Override
    public boolean isReady() {
        if (failed) {
            return false;
        }
        if(adResponse == null){
            return false;
        }
        if (delayedTimeout) {
            impressionState.lock.readLock().lock();
            try {
                return impressionState.delayedImpressed;
            } finally {
                impressionState.lock.readLock().unlock();
            }
        } else {
            if ("finish_and_imp".equals(adResponse.getImpConditionType())) {
                return impressionState.isFinishAndImp();
            } else {
                impressionState.lock.readLock().lock();
                try {
                    return impressionState.impressed;
                } finally {
                    impressionState.lock.readLock().unlock();
                }
            }
        }
    }

    @Override
    public void setAdWebViewListener(AdWebViewListener adWebViewListener) {
        this.adWebViewListener = adWebViewListener;
    }

    /**
     * adAccessUrl becomes the data argument of loadBaseUrl, while the page URL is baseUrl as built
     * in the constructor; any exception here becomes a render-fail error, sent on the report path
     * when isInteractive.
     */
    @Override
    public void loadUrl(String adAccessUrl) {
        if (failed) {
            return;
        }

        String pageUrl = baseUrl;
        try {
            show();
            // show sets webViewCreated only after every step succeeds and reports its own failure,
            // so loading stops here instead of using an incomplete view.
            if (!webViewCreated) return;
            long startShowTime = java.lang.System.currentTimeMillis();
            loadBaseUrl(pageUrl, adAccessUrl);
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            if (isInteractive()) {
                notifyFailedWithReport(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
            } else {
                notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
            }
        }
    }
    @Override
    public View getAdView() {
        return webView;
    }
    /**
     * Builds the page URL once. It reads the base URL from settings and, when that is non-empty
     * and a response exists, rewrites it with SdkUtil.handleAdUrl using the response's
     * orientation; otherwise baseUrl stays as read from settings, possibly empty or null.
     */
    public BannerAdView(FrameLayout container, AdResponse adResponse, boolean delayed) {
        this.container = container;
        long addRenderStartTime = java.lang.System.currentTimeMillis();
        this.adResponse = adResponse;
        this.delayedTimeout = delayed;
        this.loader = new AdLoadHandler(this);
        baseUrl = SettingsHolder.INSTANCE.getWebViewBaseUrl();
        DeveloperLog.LogD("WebAdView webview_base_url=" + baseUrl);
        if (!TextUtils.isEmpty(baseUrl) && adResponse != null) {
            // URL 拼接逻辑，根据不同的角度把url拼接好
            int ort = adResponse.getOrt();
            Context appContext = AppContextHolder.get().getContext();
            this.baseUrl = SdkUtil.handleAdUrl(appContext, baseUrl, ort, adResponse);
            DeveloperLog.LogD("WebAdView pageUrl after handleAdUrl=" + baseUrl);
        }
    }

    /**
     * Does work only while webViewCreated is false, which is set last, so a throw partway leaves
     * it false and a later call starts over with a new AdWebView.
     */
    @Override
    public void show() {
        try {
            if (!webViewCreated) {
                // 创建空的webView
                webView = new AdWebView(AppContextHolder.get().getContext());
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.setBackgroundColor(Color.BLACK);
                FrameLayout.LayoutParams webViewLp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (container != null) {
                    container.addView(webView, webViewLp);
                }
                // 绑定WebViewClient监听
                webViewClient = new AdWebViewClient(this, loader, adResponse, delayedTimeout, baseUrl);
                webView.setWebViewClient(webViewClient);
                webView.setOnClickListener(new AdClickListener(this));

                // 绑定js桥接类
                if (jsBridge == null) {
                    // An existing bridge is reused, but always repointed at this view and the new
                    // WebView.
                    jsBridge = new JsBridge();
                }
                jsBridge.adView = this;
                jsBridge.webView = webView;
                // Page script reaches the bridge under the name "sdk"; loadAd removes that same
                // name before destroying the view.
                webView.addJavascriptInterface(jsBridge, "sdk");
                webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                webViewCreated = true;
            }
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            notifyFailedWithReport(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
        }
    }

    // --inner method-----------------------------------------------------------------------------------------
    /**
     * 加载 baseUrl
     */
    public void loadBaseUrl(String baseUrl, String data) {
        DeveloperLog.LogD("AdView loadBaseUrl:" + baseUrl);

        // Fired before the page loads, so the listener gets it even if loading then fails.
        if (adWebViewListener != null) {
            adWebViewListener.onImpression();
        }

        // Index 0 holds a LoadResult and index 1 the loaded URL when present; any result other
        // than SUCCESS is reported with its message and returns before the timeout is armed.
        Object[] loadResult = SdkUtil.loadWebView(webView, baseUrl, data);
        LoadResult loadCode = (LoadResult) loadResult[0];
        if (loadCode != LoadResult.SUCCESS) {
            if (isInteractive()) {
                notifyFailedWithReport(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, loadCode.message));
            } else {
                notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, loadCode.message));
            }
            return;
        }

        Object urlObj = loadResult[1];
        if (urlObj != null && urlObj instanceof String) {
            loadedUrl = (String) urlObj;
        }

        // Only non-delayed ads get a load timeout, lasting webviewReadyTimeoutMs from the settings
        // response; e.g. 5000 runs LoadTimeoutTask 5 s later unless loadAd removes it first.
        if (!delayedTimeout) {
            long loadTimeout = SettingsHolder.INSTANCE.response.webviewReadyTimeoutMs;
            if (loadTimeoutTask != null) {
                ExecutorHub.INSTANCE.handler.postDelayed(loadTimeoutTask, loadTimeout);
            }
        }
        // 触发确认加载事件
        Runnable loadWebViewTask = new LoadWebViewTask(webView);
        ExecutorHub.INSTANCE.runOnMain(loadWebViewTask);
    }

    @Override
    public void destroy() {
        // In delayed mode isInteractive returns this flag, so failures after this call take the
        // report path.
        paused = true;
        if (webViewClient != null) {
            // Makes a later render crash in delayed mode count as happening while showing.
            webViewClient.resumed = true;
        }
        if (jsBridge != null) {
            AdWebView bridgeView = jsBridge.webView;
            String script = "javascript:resumeAd()";
            if (bridgeView != null && !TextUtils.isEmpty(script)) {
                DeveloperLog.LogD("WebViewUtil:sendEvent", script);
                bridgeView.post(new JsEvalTask(bridgeView, script));
            }
        }
    }

    /** destroy() holds this view's resume steps. */
    @Override
    public void resume() {
        destroy();
    }

    @Override
    public void pause() {
        // paused is left unchanged here, so isInteractive keeps whatever value destroy gave it.
        if (webViewClient != null) {
            webViewClient.resumed = false;
        }
        if (jsBridge != null) {
            AdWebView bridgeView = jsBridge.webView;
            String script = "javascript:pauseAd()";
            if (bridgeView != null && !TextUtils.isEmpty(script)) {
                DeveloperLog.LogD("WebViewUtil:sendEvent", script);
                bridgeView.post(new JsEvalTask(bridgeView, script));
            }
        }
    }

    /**
     * Whether a failure should be reported as happening while the ad is interactive.
     * In delayed mode this becomes true once {@link #destroy()} has been called;
     * otherwise it is always true.
     */
    public boolean isInteractive() {
        if (delayedTimeout) {
            return paused;
        }
        return true;
    }

    @Override
    public boolean isShowing() {
        return failed;
    }

    /**
     * Sets failed before calling the listener, so a later or re-entrant call from either notify
     * method is ignored and the view stays not ready.
     */
    public void notifyFailed(ComponentError error) {
        if (!failed) {
            failed = true;
            if (adWebViewListener != null) {
                adWebViewListener.onAdFailed(error);
            }
        }
    }

    /**
     * Shares the once-only failed flag with notifyFailed, so whichever runs first suppresses the
     * other.
     */
    public void notifyFailedWithReport(ComponentError error) {
        if (!failed) {
            failed = true;
            if (adWebViewListener != null) {
                adWebViewListener.onAdFailedWithReport(error, reportOnError);
            }
        }
    }

    // remove
    @Override
    public void loadAd() {
        // Tears the view down: it resets the finished state, detaches the WebView, releases the
        // bridge, cancels a pending timeout and destroys the WebView one second later on the main
        // thread.
        try {
            impressionState.lock.writeLock().lock();
            impressionState.lock.writeLock().unlock();
            impressionState.setFinished(false);
            // With a container, clearing its children detaches the WebView; without one, the
            // WebView is removed from whatever ViewGroup parent it has.
            if (container != null) {
                container.removeAllViews();
            } else {
                if (webView != null && webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
            }

            if (jsBridge != null) {
                jsBridge.release();
                jsBridge = null;
            }

            if (loadTimeoutTask != null) {
                ExecutorHub.INSTANCE.handler.removeCallbacks(loadTimeoutTask);
            }

            if (webView != null) {
                // The delayed task reads the webView field when it runs, not when posted, and
                // removes the "sdk" interface before destroying the view.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (webView != null) {
                        webView.removeJsInterface("sdk");
                        webView.destroy();
                    }
                    webView = null;
                }, 1000);
            }
        } catch (Exception e) {
        }
        // These sit outside the try, so the references are dropped even when teardown threw, and
        // later notifications find no listener.
        webViewClient = null;
        adWebViewListener = null;
        loader = null;
        container = null;
    }

    /** Set once a main-frame page error has been handled. */
    public final java.util.concurrent.atomic.AtomicBoolean errorReported = new java.util.concurrent.atomic.AtomicBoolean(false);

    public boolean isLoaded() {
        return isInteractive();
    }

    public boolean isAttached() {
        return isReady();
    }

    /**
     * Sent on the reporting path, while notifyLoadError uses the plain one.
     */
    public void notifyRenderError(ComponentError error) {
        notifyFailedWithReport(error);
    }

    public void notifyLoadError(ComponentError error) {
        notifyFailed(error);
    }
}

/*
 * Hosts a banner ad in a WebView. loadUrl builds the view lazily through initWebView and then
 * loads the page through loadBaseUrl, and show tears the whole thing down. Every failure goes
 * through notifyFailed or notifyFailedWithState, which share the sticky failed flag, so the
 * listener hears only the first error. release and close resume or pause the page through the web
 * view client and JsBridge. isReady reads the shared ImpressionState, using a rule chosen by
 * asyncMode and by the response's impression condition.
 */
package com.vallania.sdk.base.common.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.base.common.view.AdViewController;
import com.vallania.sdk.base.common.webview.AdWebView;
import com.vallania.sdk.base.common.webview.JsBridge;
import com.vallania.sdk.base.common.webview.WebViewLoadResult;
import com.vallania.sdk.base.common.webview.WebViewReadyTask;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BannerAdView implements AdViewController {

    public AdWebView webView;
    public FrameLayout container;

    public BannerHolder stateMonitor;
    public AdWebViewListener listener;
    public boolean webViewCreated = false;

    public JsBridge jsBridge;
    public final AdResponse adResponse;

    public String pageUrl;
    /**
     * Once set it stays set: loadUrl returns at once, isReady returns false, later failures are
     * not reported, and isExpanded returns this flag.
     */
    public boolean failed = false;
    public volatile boolean loaded = false;
    public final AtomicBoolean impressionRecorded = new AtomicBoolean(false);
    public final ImpressionState impressionState = new ImpressionState();
    /**
     * BannerWebViewClient reads this flag when the render process dies, and only a visible banner
     * lets that loss be marked for notifying.
     */
    public volatile boolean visible = false;

    public BannerWebViewClient webViewClient = null;
    public boolean asyncMode = false;
    /**
     * release sets this flag, and in async mode canNotifyListener returns it.
     */
    public boolean resumed = false;
    /**
     * Replaced by the string that SdkUtil.loadWebView may return with a successful load.
     */
    public String baseUrl = "";
    /**
     * Scheduled by loadBaseUrl for loads that are not async, and cancelled in show.
     */
    public final RefreshTask timeoutTask = new RefreshTask(this) ;

    public BannerAdView(FrameLayout container, AdResponse baseAdResponse, boolean asyncMode) {
        super();
        this.container = container;
        long startTimeMillis = System.currentTimeMillis();

        this.adResponse = baseAdResponse;
        this.asyncMode = asyncMode;
        stateMonitor = new BannerHolder(this);
        // Starts from a fixed address; when a response is present, SdkUtil.handleAdUrl rewrites it
        // using the app context and the response's getOrt value.
        pageUrl = "https://cdn.adsdk.example/?random=1";

        if (!TextUtils.isEmpty(pageUrl)) {
            if (baseAdResponse != null) {
                int ort = baseAdResponse.getOrt();
                Context context = AppContextHolder.getInstance().getContext();
                pageUrl = SdkUtil.handleAdUrl(context, pageUrl, ort, baseAdResponse);
                DeveloperLog.LogD("pageUrl  = " + pageUrl);
            }
        }
    }


    @Override
    public View getAdView() {
        return webView;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    public void setAdWebViewListener(AdWebViewListener adWebViewListener) {
        this.listener = adWebViewListener;
    }

    @Override
    public boolean isExpanded() {
        return failed;
    }

    @Override
    public void show() {
        try {
            // waits until no reader holds the impression state
            impressionState.lock.writeLock().lock();
            impressionState.lock.writeLock().unlock();
            // Clears the finished state, so every isReady rule that needs it now returns false.
            impressionState.setFinished(false);
            // With a container, all of its children are removed, the web view among them; without
            // one, the web view is detached from whatever parent holds it.
            if (container != null) {
                container.removeAllViews();
            }else {
                if (webView!=null) {
                    ViewParent parent = webView.getParent();
                    if ((parent instanceof ViewGroup)){
                        ((ViewGroup) parent).removeView(webView);
                    }
                }
            }
            if (jsBridge!=null){
                jsBridge.release();
                jsBridge = null;
            }
            MainThread.handler.removeRunnable(timeoutTask);
            if (webView!=null){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The web view is destroyed 1000 ms later on the main looper; the runnable reads the
            // field when it runs and then nulls it.
            mainHandler.postDelayed(() -> {
               if (webView!=null){
                   webView.destroyWebView();
               }
               webView = null;
            }, 1000);

            }
        } catch (Exception e) {
            // cleanup is best effort
        }
        // These references are cleared even if the cleanup above threw, so later clicks and
        // callbacks find no listener.
        webViewClient = null;
        listener = null;
        stateMonitor = null;
        container = null;
    }

    @Override
    public void release(){
        // This view and its client both record the resumed state before the bridge resumes the
        // page.
        resumed = true;
        if (webViewClient!=null){
            webViewClient.resumed = true;
        }

        if (jsBridge!=null){
            jsBridge.resumeAd();
        }
    }
    @Override
    public void close(){
        // Only the client's flag is cleared here; this view's resumed flag keeps its value.
        if (webViewClient!=null){
            webViewClient.resumed = false;
        }

        if (jsBridge!=null){
            jsBridge.pauseAd();
        }
    }

    @Override
    public boolean isReady() {
        if (failed)return false;
        if (adResponse == null)return false;
        // Async mode needs only the finished state; the condition finish_and_imp needs finished
        // and impressed; any other condition, null included, needs impressed only.
        if (asyncMode){
            return impressionState.isFinished();
        }

        if ("finish_and_imp".equals(adResponse.getImpConditionType())){
            return impressionState.isFinished() && impressionState.isImpressed();
        }
        return impressionState.isImpressed();
    }

    @Override
    public void loadUrl(String baseUrl) {
        if (failed)return;

        String pageUrl = this.pageUrl;
        try {
            initWebView();
            // When creation did not complete, initWebView has already reported the failure, so
            // this line only stops the load.
            if (!webViewCreated) return;
            long startTimeMillis = System.currentTimeMillis();
            loadBaseUrl(pageUrl, baseUrl);
        } catch (Exception e) {
            DeveloperLog.LogE(e.getMessage());
            // In async mode, a view not yet resumed reports through onLoadError, without the
            // loaded state.
            if (canNotifyListener()) {
                notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
            } else {
                notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
            }
        }
    }

    /**
     * Sync mode always allows notifying; async mode allows it only after release has set resumed.
     */
    public boolean canNotifyListener() {
        if (asyncMode){
            return resumed;
        }
        return true;
    }
    public void notifyFailed(ComponentError error) {
        // The first failure wins: the flag is set even when there is no listener, so later errors
        // from either notify method are dropped.
        if (failed)return;
        failed = true;
        if (listener != null) {
            listener.onLoadError(error);
        }
    }

    public void notifyFailedWithState(ComponentError error) {
        if (failed)return;
        failed = true;
        if (listener != null) {
            listener.onLoadErrorWithState(error, loaded);
        }
    }

    public void initWebView() {
        try {

            // Returns early once a view has been built, so loadUrl can call this on every load.
            if (webViewCreated){
                return;
            }
            webView = new AdWebView(AppContextHolder.getInstance().getContext());
            if (webView.getParent()!=null){
                ((ViewGroup)webView.getParent()).removeView(webView);
            }
            webView.setBackgroundColor(Color.BLACK);
            // Without a container the view is built but not attached.
            if (container !=null) {
                container.addView(webView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // The client shares the state monitor and the response; the bridge is reused if
            // present, bound to this view and exposed to page scripts as sdk.
            webViewClient = new BannerWebViewClient(this, stateMonitor, adResponse, asyncMode);
            webView.setWebViewClient(webViewClient);
            webView.setOnClickListener(new BannerClickListener(this));
            if (jsBridge == null) {
                jsBridge = new JsBridge();
            }
            jsBridge.setNativeInteractionData(this, webView);
            webView.addJavascriptInterface(jsBridge, "sdk");
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            // Set last, so a throw anywhere above leaves it false and the failure is reported with
            // state.
            webViewCreated = true;
        }catch (Exception e){
            DeveloperLog.LogE(e.getMessage());
            notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RENDER_FAIL));
        }

    }

    public void loadBaseUrl(String pageUrl, String baseUrl) {
        DeveloperLog.LogD("AdView loadBaseUrl:" + pageUrl);
        // The listener hears onLoadStart before the result is known, even when the load then
        // fails.
        if (listener != null) {
            listener.onLoadStart();
        }
        // Slot 0 holds the WebViewLoadResult, and slot 1 may hold a string that becomes baseUrl.
        Object[] resultData = SdkUtil.loadWebView(webView, pageUrl, baseUrl);
        WebViewLoadResult result = (WebViewLoadResult) resultData[0];
        if (result != WebViewLoadResult.SUCCESS) {
            if (canNotifyListener()) {
                notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, result.message));
            } else {
                notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, result.message));
            }
        }else {
            Object extra = resultData[1];
            if (extra != null && extra instanceof String) {
                this.baseUrl = (String) extra;
            }
            // Only loads that are not async get the readiness timeout from app settings, while
            // every successful load posts WebViewReadyTask.
            if (!asyncMode) {
                MainThread.handler.postDelay(timeoutTask,
                        AppSettingHolder.manager.getWebViewReadyTimeout());
            }
            MainThread.handler.post(new WebViewReadyTask(webView));
        }

    }

}

package com.vallania.sdk.base.common.banner;

import android.webkit.RenderProcessGoneDetail;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * @Description: WebView 广告事件监听器
 *
 */
public interface AdWebViewListener {

    // 当 WebView 页面开始加载时调用
    void onPageStarted(String accessUrl);

    // 当 WebView 页面加载完成时调用
    void onPageFinished(String accessUrl);

    // 当 WebView 的渲染进程挂掉时调用
    void onRenderProcessGone(RenderProcessGoneDetail detail, boolean isShowingAd);

    // 当广告加载失败时调用
    void onAdFailed(ComponentError error);

    // 当广告已准备好展示时调用
    void onAdReady();

    // 当广告加载完成时调用
    void onAdLoaded();

    // 当广告被点击时调用
    void onAdClicked();

    // 当广告过期时调用
    void onAdExpired();

    // 当开始加载广告页面时调用
    void onImpression();

    // 接收 Web 页面上报的事件
    void onReportEvent(boolean ack, String action, String msg, int adType);

    // 接收广告业务数据回调
    void onRecordEvent(boolean ack, String action, String msg, int adType);

    // 当链接发生变化时调用
    void onUrlChanged(String currentUrl);

    // 接收 JS 错误信息
    void onJsError(int line_number, String message, String scriptId);

    // 当广告加载失败并需要上报时调用
    void onAdFailedWithReport(ComponentError error, boolean isShowingAd);

    /** The page finished loading and is ready: reported as onAdLoaded. */
    default void onLoadSuccess() {
        onAdLoaded();
    }

    /** The ad rendered: reported as onAdReady. */
    default void onRendered() {
        onAdReady();
    }

    /** The page asked to close or go back: handled like a tap on the ad's close control. */
    default void onCloseClicked() {
    }

    default void onReceivedError(boolean isMainFrame, String description, String failingUrl, int errorCode) {
    }

    default void onReceivedHttpError(boolean isMainFrame, String description, String failingUrl, int statusCode) {
    }

    default void onReceivedSslError(int primaryError, String certificate, String url) {
    }
}

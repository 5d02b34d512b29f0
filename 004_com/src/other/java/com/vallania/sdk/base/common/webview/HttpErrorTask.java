/*
 * Handles an HTTP error that a WebClient reports for the banner ad view in its holder. If
 * SdkUtil.isInvalidUrl accepts the failing URL for the current asyncMode, the details go to the
 * listener's onRequestResult, and the ad fails when that URL is its base URL in async mode. For
 * errors flagged checkUpdate, the first claim of impressionRecorded queues a settings check and
 * fails the ad when httpErrorSwitch is 1. canNotifyListener decides whether a failure goes through
 * notifyFailedWithState or notifyFailed.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.BannerHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class HttpErrorTask implements Runnable {
    public final WebClient owner;
    public final boolean checkUpdate;
    public final int statusCode;
    public final String description;
    public final String failingUrl;

    /**
     * The WebView argument is not stored; run needs only the owner and the error details.
     */
    public HttpErrorTask(WebClient owner, WebView view, boolean checkUpdate, int statusCode, String description, String failingUrl) {
        this.owner = owner;
        this.checkUpdate = checkUpdate;
        this.statusCode = statusCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }

    public final void run() {
        BannerHolder holder = this.owner.holder;
        boolean checkUpdate = this.checkUpdate;
        int statusCode = this.statusCode;
        String description = this.description;
        String failingUrl;
        // A URL that isInvalidUrl rejects for the current asyncMode ends the task with no callback
        // and no failure.
        if (!SdkUtil.isInvalidUrl(failingUrl = this.failingUrl, holder.adView.asyncMode)) {
            AdWebViewListener listener;
            if ((listener = holder.adView.listener) != null) {
                listener.onRequestResult(checkUpdate, description, failingUrl, statusCode);
            }

            String message = "webViewReceivedHttpError :" + statusCode + " Description:" + description;
            BannerAdView adView;
            // Only an error at the ad's own base URL in async mode fails the ad here; errors at
            // any other URL reach only the listener.
            if (failingUrl.equals(holder.adView.baseUrl) && (adView = holder.adView).asyncMode) {
                if (adView.canNotifyListener()) {
                    holder.adView.notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                } else {
                    holder.adView.notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                }
            }

            // The compareAndSet on impressionRecorded is shared with the received-error and SSL
            // tasks; it runs only when checkUpdate is set, so other errors do not claim it.
            if (checkUpdate && holder.adView.impressionRecorded.compareAndSet(false, true)) {
                AppSettingManager settingManager;
                ExecutorManager.executeLight(new AppSettingInitTask(settingManager = AppSettingHolder.instance, false, "webViewHttpError"), "AppSetting_checkUpdate");
                // The switch is read from the same manager instance right after the check is
                // handed to the executor.
                if (settingManager.settings.httpErrorSwitch == 1) {
                    if (holder.adView.canNotifyListener()) {
                        holder.adView.notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                    } else {
                        holder.adView.notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                    }
                }

            }
        }
    }
}

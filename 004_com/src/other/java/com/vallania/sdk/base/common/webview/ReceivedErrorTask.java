/*
 * Handles a load error that a WebClient reports for the banner ad view in its holder. The error is
 * always logged first. If SdkUtil.isInvalidUrl accepts the URL, the error goes to the listener's
 * onRequestFailed, and the ad fails when the URL is its base URL in async mode. For errors flagged
 * checkUpdate, the first claim of impressionRecorded queues a settings check and fails the ad when
 * receivedErrorSwitch is 1. canNotifyListener chooses between notifyFailedWithState and
 * notifyFailed.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerAdView;
import com.vallania.sdk.base.common.banner.BannerHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.log.DeveloperLog;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class ReceivedErrorTask implements Runnable {
    public final WebClient owner;
    public final boolean checkUpdate;
    public final int errorCode;
    public final String description;
    public final String failingUrl;

    /**
     * The WebView argument is not stored; only the owner and the error details are kept for run.
     */
    public ReceivedErrorTask(WebClient owner, WebView view, boolean checkUpdate, int errorCode, String description, String failingUrl) {
        this.owner = owner;
        this.checkUpdate = checkUpdate;
        this.errorCode = errorCode;
        this.description = description;
        this.failingUrl = failingUrl;
    }

    public final void run() {
        BannerHolder holder = this.owner.holder;
        boolean checkUpdate = this.checkUpdate;
        int errorCode = this.errorCode;
        String description = this.description;
        String failingUrl = this.failingUrl;
        String message;
        // Logging happens before the URL check, so errors on rejected URLs still appear in the
        // developer log. The same message text is reused in every ComponentError below.
        DeveloperLog.LogE(message = "webViewReceivedError :" + errorCode + " Description:" + description);
        // A rejected URL ends the task after the log entry, with no callback and no failure.
        if (!SdkUtil.isInvalidUrl(failingUrl, holder.adView.asyncMode)) {
            AdWebViewListener listener;
            if ((listener = holder.adView.listener) != null) {
                listener.onRequestFailed(checkUpdate, description, failingUrl, errorCode);
            }

            BannerAdView adView;
            // Only an error at the ad's own base URL in async mode fails the ad directly; other
            // URLs reach only the listener.
            if (failingUrl.equals(holder.adView.baseUrl) && (adView = holder.adView).asyncMode) {
                if (adView.canNotifyListener()) {
                    holder.adView.notifyFailedWithState(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                } else {
                    holder.adView.notifyFailed(new ComponentError(ComponentError.CODE_WEBVIEW_RECEIVED_ERROR, message));
                }
            }

            // impressionRecorded is shared with the HTTP and SSL error tasks. It is claimed here
            // only when checkUpdate is set, so other errors do not claim it.
            if (checkUpdate && holder.adView.impressionRecorded.compareAndSet(false, true)) {
                AppSettingManager settingManager;
                ExecutorManager.executeLight(new AppSettingInitTask(settingManager = AppSettingHolder.instance, false, "webViewError"), "AppSetting_checkUpdate");
                // The switch is read from the same manager instance right after the check is
                // handed to the executor.
                if (settingManager.settings.receivedErrorSwitch == 1) {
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

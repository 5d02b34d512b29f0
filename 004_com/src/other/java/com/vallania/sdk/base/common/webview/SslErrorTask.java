/*
 * Handles an SSL error that a WebClient reports for the banner ad view in its holder. If
 * SdkUtil.isInvalidUrl accepts the URL, the error code, certificate text and URL go to the
 * listener's onPageError. Then, if impressionRecorded is still false, the task sets it, queues a
 * settings check and fails the ad when sslErrorSwitch is 1. Unlike the HTTP and received-error
 * tasks, there is no checkUpdate flag and no base-URL check, so any accepted URL can claim the
 * flag.
 */
package com.vallania.sdk.base.common.webview;

import android.webkit.WebView;

import com.vallania.sdk.base.common.banner.AdWebViewListener;
import com.vallania.sdk.base.common.banner.BannerHolder;
import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.setting.AppSettingHolder;
import com.vallania.sdk.base.common.setting.AppSettingInitTask;
import com.vallania.sdk.base.common.setting.AppSettingManager;
import com.vallania.sdk.base.common.util.SdkUtil;
import com.vallania.sdk.flow.model.ComponentError;

public final class SslErrorTask implements Runnable {
    public final WebClient owner;
    public final int primaryError;
    public final String certificate;
    public final String url;

    public SslErrorTask(WebClient owner, WebView view, int primaryError, String certificate, String url) {
        this.owner = owner;
        this.primaryError = primaryError;
        this.certificate = certificate;
        this.url = url;
    }

    public final void run() {
        BannerHolder holder = this.owner.holder;
        int primaryError = this.primaryError;
        String certificate = this.certificate;
        String url = this.url;
        String message = "webViewReceivedHttpError primaryError:" + primaryError + " certificate:" + certificate;
        // A rejected URL ends the task silently, with no listener call and no failure.
        if (!SdkUtil.isInvalidUrl(url, holder.adView.asyncMode)) {
            AdWebViewListener listener;
            if ((listener = holder.adView.listener) != null) {
                listener.onPageError(primaryError, certificate, url);
            }

            // The flag is shared with the HTTP and received-error tasks, so only the first task to
            // claim it for this ad view runs the settings check and the possible failure.
            if (holder.adView.impressionRecorded.compareAndSet(false, true)) {
                AppSettingManager settingManager;
                ExecutorManager.executeLight(new AppSettingInitTask(settingManager = AppSettingHolder.instance, false, "webViewSslError"), "AppSetting_checkUpdate");
                // The switch is read from the same manager instance right after the check is
                // queued.
                if (settingManager.settings.sslErrorSwitch == 1) {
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

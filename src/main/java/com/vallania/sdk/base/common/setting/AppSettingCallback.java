/*
 * Handles app-setting fetch results for each host. A good response updates the manager's shared
 * state and preferences, then the GDPR and TCF status, tracking, the host list, metrics sampling
 * and the ad flow config. A state-1 response only marks the device as blacklisted. Errors are
 * handed to the manager's own error handler.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.base.common.ExceptionEventReporter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.metadata.TcfManager;
import com.vallania.sdk.base.common.prefs.PrefKeys;
import com.vallania.sdk.base.common.prefs.PrefStore;
import com.vallania.sdk.base.manager.AdManagerHolder;
import com.vallania.sdk.base.manager.GdprConsentChecker;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.host.AppSettingListener;
import com.vallania.sdk.base.network.host.MainHostManager;
import com.vallania.sdk.flow.config.AdFlowConfigManager;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * Per-host callback for the appsetting domain switch framework.
 */
public final class AppSettingCallback implements AppSettingListener {

    public final String tag;
    public final AppSettingManager manager;

    public AppSettingCallback(AppSettingManager manager, String tag) {
        this.manager = manager;
        this.tag = tag;
    }

    @Override
    public void onSuccess(Object result) {
        String notChangedMessage = " check update settings, ad flow version not changed";
        String changedMessage = " check update settings, ad flow version changed, request new";
        AppSettingResponse response = (AppSettingResponse) result;
        try {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, tag + " : " + response);
            // Cleared before any other step, so a null response or a later exception never leaves
            // the manager stuck as fetching.
            manager.fetching = false;
            if (response == null) {
                return;
            }
            // The fetch time is recorded before the state check. A blacklist response therefore
            // also counts as a completed update.
            manager.lastUpdateTime = System.currentTimeMillis();
            PrefStore.setValue(PrefKeys.appSettingFetchTime, manager.lastUpdateTime);
            // State 1 stores the blacklist flag and stops. The previous response stays in place,
            // and nothing downstream is notified.
            if (response.state == 1) {
                AppSettingManager.saveBlackDeviceState(true);
                return;
            }
            AppSettingManager.saveBlackDeviceState(false);
            response.isServerResult = true;
            // The old response is kept so the host manager and the ad flow version check can
            // compare it with the new one.
            AppSettingResponse previous = manager.response;
            manager.response = response;
            // All four fields point at the same response object, so callers reading any of them
            // see the new settings.
            manager.settings = manager.config = manager.appSettingResponse = response;
            PrefStore.setValue(PrefKeys.appSetting, AppSettingResponse.toJsonString(response));

            try {
                // A TCF re-parse failure is logged separately, so it does not stop tracking, host
                // updates or the flow config update.
                TcfManager.instance.updateGdprStatus();
            } catch (Throwable e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "TcfManager reparse failed", e);
            }

            TrackManager.getInstance().track(new TrackEventData(null, "appsetting_success")
                    .putExtraData("consent", GdprConsentChecker.getGdprConsentState())
                    .putExtraData("tcf", AdManagerHolder.consentChecker.getConsentFromMetadata()));
            MainHostManager.onAppSettingUpdated(previous, response);
            if (manager.response.exceptionEvent == 1) {
                ExceptionEventReporter.instance.enable();
            }

            // Sample metrics sending by the configured ratio
            TrackManager trackManager = TrackManager.getInstance();
            double ratio = manager.response.eventRatio;
            // The ratio is clamped to the range 0 to 1 before the random draw. For example, with
            // ratio 0.25 a draw of 0.6 disables metrics and a draw of 0.1 enables them, so about a
            // quarter of sessions send metrics. A ratio of 1.5 is treated as 1, so metrics are
            // always enabled.
            if (Math.random() > Math.min(1.0, Math.max(0.0, ratio))) {
                trackManager.metricsEnabled = false;
            } else {
                trackManager.metricsEnabled = true;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    " Metrics track should send event=" + trackManager.metricsEnabled + " ration=" + ratio);

            // The ad flow config is reloaded only when the version string differs from the
            // previous response.
            if (!TextUtils.equals(previous.adFlowVersion, response.adFlowVersion)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag.concat(changedMessage));
                AdFlowConfigManager.instance.update(response.adFlowVersion, response.adFlowJson);
                return;
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, tag.concat(notChangedMessage));
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "AppSetting handleAppSettingSuccess failed", e);
            // Resets the fetching flag again in case the exception came before the earlier reset.
            manager.fetching = false;
        }
    }

    @Override
    public void onError(Throwable error) {
        // Error handling is left to the manager, which owns the fetching and retry state.
        manager.handleAppSettingError(error);
    }
}

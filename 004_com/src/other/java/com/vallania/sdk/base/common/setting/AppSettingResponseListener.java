/*
 * Handles the result of an app-settings request. On both outcomes it clears the owner's fetching
 * flag and writes the current time as the last update time, so a failed fetch is timestamped too.
 * On success, blackFlag 1 only marks the device as black and keeps the old settings. Any other
 * value replaces and persists the settings, may trigger tracking, samples whether to send metrics,
 * and updates the flow config when the flow version string changes.
 */
package com.vallania.sdk.base.common.setting;

import android.text.TextUtils;

import com.vallania.sdk.base.common.AppSettingTracker;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.prefs.PrefsRegistry;
import com.vallania.sdk.base.common.prefs.PrefsWriter;
import com.vallania.sdk.base.network.AppSettingResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.flow.config.FlowConfigManager;
import com.vallania.sdk.track.TrackManager;
import com.vallania.sdk.utils.ChoiceClickHelper;

/**
 * A listener for the appSetting response.
 */
public final class AppSettingResponseListener implements DravivanRequest.Listener {
    public final String settingKey;
    public final AppSettingManager settingsOwner;

    public AppSettingResponseListener(final AppSettingManager settingsOwner, String settingKey) {
        this.settingsOwner = settingsOwner;
        this.settingKey = settingKey;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, volleyError);
        settingsOwner.fetching = false;
        // The error path writes the same timestamp as the success path.
        PrefsWriter.write(PrefsRegistry.APP_SETTINGS_LAST_UPDATE_TIME, System.currentTimeMillis());
    }

    @Override
    public void onSuccessResponse(final Object response) {
        AppSettingResponse newSettings = (AppSettingResponse) response;

        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, settingKey + " : " + newSettings);

        settingsOwner.fetching = false;
        PrefsWriter.write(PrefsRegistry.APP_SETTINGS_LAST_UPDATE_TIME, System.currentTimeMillis());

        // A null response returns after the flag and timestamp have already been updated.
        if (newSettings == null) {
            return;
        }

        // When flagged, the held settings, the saved JSON and the metrics choice are all left
        // unchanged.
        if (newSettings.blackFlag == 1) {
            AppSettingManager.setBlackDevice(true);
        } else {
            AppSettingManager.setBlackDevice(false);

            AppSettingResponse previous = settingsOwner.settings;

            settingsOwner.settings = newSettings;
            ChoiceClickHelper.refresh();

            PrefsWriter.write(PrefsRegistry.APP_SETTINGS, AppSettingResponse.toJson(newSettings));

            if (settingsOwner.settings.trackEnabled == 1) {
                AppSettingTracker.instance.track();
            }

            // metrics: send with probability trackRate, clamped to [0, 1]
            TrackManager trackManager = TrackManager.getInstance();
            double trackRate = settingsOwner.settings.trackRate;
            // Example: with trackRate 0.3, Math.random() in [0,1) exceeds 0.3 about 70% of the
            // time, so metrics are mostly off. A rate of 1.5 clamps to 1, which random never
            // exceeds, so metrics are always on.
            if (Math.random() > Math.min(1.0, Math.max(0.0, trackRate))) {
                trackManager.shouldSendMetrics = false;
            } else {
                trackManager.shouldSendMetrics = true;
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " Metrics track should send event=" + trackManager.shouldSendMetrics);

            // previous was captured before the replacement, so the flow config updates only when
            // the version string differs; TextUtils.equals treats two nulls as equal.
            if (!TextUtils.equals(previous.flowVersion, newSettings.flowVersion)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, settingKey.concat(" check update settings, ad flow version changed, request new"));
                FlowConfigManager.instance.update(newSettings.flowVersion, newSettings.flowConfig);
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, settingKey.concat(" check update settings, ad flow version not changed"));
            }
        }
    }
}

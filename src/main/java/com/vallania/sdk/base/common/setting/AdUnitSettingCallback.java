/*
 * Receives the outcome of one ad-unit settings request for a single unit id and reports it to
 * AdUnitSettingManager. A null success payload is turned into an error. Errors are tracked as
 * "appunitsetting_request_failed", logged, and passed to onFetchFinished with null. If that path
 * throws, the unit's fetchingMap entry is reset to false directly, so the unit is not left marked
 * as fetching.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.host.AppSettingListener;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.IOException;

public final class AdUnitSettingCallback implements AppSettingListener {
    public final String adUnitId;
    public final AdUnitSettingManager manager;

    public AdUnitSettingCallback(AdUnitSettingManager manager, String adUnitId) {
        this.manager = manager;
        this.adUnitId = adUnitId;
    }

    @Override
    public void onSuccess(Object data) {
        AdUnitSetting result = (AdUnitSetting) data;
        // Routing null through onError ensures the manager's fetching state for this unit is still
        // cleared.
        if (null == result) {
            onError(new IOException("AdUnitSetting, AdUnitSettingResponse is null"));
            return;
        }
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adUnitId + " AdUnitSetting success : " + result);
        manager.onFetchFinished(adUnitId, result);
    }

    @Override
    public void onError(Throwable error) {
        try {
            String errorMsg = "AppUnitSetting request failed!";
            // The generic message is kept only when the throwable has none. A null error throws
            // here and is handled by the catch below.
            if (error.getMessage() != null) {
                errorMsg = error.getMessage();
            }
            TrackManager.getInstance().track(new TrackEventData(null, "appunitsetting_request_failed").putData("error_msg", errorMsg));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adUnitId + " AdUnitSetting error : " + errorMsg);
            manager.onFetchFinished(adUnitId, null);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdUnitSetting] onError Failed: ", throwable));
            // Runs only when the normal error path throws. Without this reset, the unit would stay
            // marked as fetching.
            manager.fetchingMap.put(adUnitId, false);
        }
    }
}

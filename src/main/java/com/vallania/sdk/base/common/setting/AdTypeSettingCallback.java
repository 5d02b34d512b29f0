/*
 * Receives the outcome of one ad-type settings request for a single AdType and reports it to the
 * owning AdTypeSettingManager. A non-null model goes straight to onFetchFinished. A null model is
 * sent through onError instead. onError records an "adtypesetting_request_failed" tracking event,
 * logs it, and then calls onFetchFinished with null. This clears the manager's fetching flag and
 * re-stamps whatever model is already cached.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.host.AppSettingListener;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

import java.io.IOException;

public final class AdTypeSettingCallback implements AppSettingListener {
    public final AdTypeSettingManager settingManager;
    public final AdType adType;

    public AdTypeSettingCallback(AdTypeSettingManager settingManager, AdType adType) {
        this.settingManager = settingManager;
        this.adType = adType;
    }

    @Override
    public void onSuccess(Object data) {
        AdSettingModel result = (AdSettingModel) data;
        // A null payload counts as a failure, so the fetching flag is still cleared, through the
        // error path.
        if (null == result) {
            onError(new IOException("AdTypeSettingResponse is null"));
            return;
        }
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " success : " + result);
        settingManager.onFetchFinished(adType, result);
    }

    @Override
    public void onError(Throwable error) {
        try {
            String errorMsg = "AdTypeSetting request failed!";
            // A throwable with no message keeps the generic text. A null error throws here and
            // lands in the catch below, which still clears the flag.
            if (error.getMessage() != null) {
                errorMsg = error.getMessage();
            }
            TrackManager.getInstance().track(new TrackEventData(null, "adtypesetting_request_failed").putData("error_msg", errorMsg));
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " error : " + errorMsg + " threadName = " + Thread.currentThread().getName());
            // Passing null tells the manager to reuse the model it already holds rather than
            // replace it.
            settingManager.onFetchFinished(adType, null);
        } catch (Throwable throwable) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [AdTypeSetting] onError Failed: ", throwable));
            // Runs only if tracking, logging or onFetchFinished threw. Resetting the flag here
            // lets a later checkUpdate start a new fetch instead of seeing the type as busy
            // forever.
            settingManager.fetchingFlags.put(adType, false);
        }
    }
}

/*
 * Listener for the ad type setting request queued by AdSettings.checkUpdate. It passes the parsed
 * AdTypeSettingResponse, or null on failure, to AdSettings.onFetchFinished for its ad type. That
 * call clears the type's fetching flag, so every outcome has to reach it.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdTypeSettingResponse;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class RequestSettings implements DravivanRequest.Listener {

    public final AdType adType;
    public final AdSettings settingManager;

    public RequestSettings(AdSettings settingManager, AdType adType) {
        this.settingManager = settingManager;
        this.adType = adType;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " error : " + volleyError + " threadName = " + Thread.currentThread().getName());

        settingManager.onFetchFinished(adType, null);
    }

    @Override
    public final void onSuccessResponse(Object response) {
        AdTypeSettingResponse adTypeSettingResponse = (AdTypeSettingResponse) response;
        // A null response goes through onErrorResponse, so AdSettings keeps its cached setting and
        // renews its update time rather than storing null.
        if (adTypeSettingResponse == null) {
            VolleyError volleyError = new VolleyError("AdTypeSettingResponse is null");
            onErrorResponse(volleyError);
            return;
        }

        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " success : " + adTypeSettingResponse);

        settingManager.onFetchFinished(adType, adTypeSettingResponse);
    }
}

/*
 * Receives the result of one ad unit's setting request and hands it to
 * AdUnitSettingManager.onFetchFinished under the unit id given at construction. Errors are passed
 * on as a null setting.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class AdLoadSettings implements DravivanRequest.Listener {

    public final String unitId;
    public final AdUnitSettingManager settingManager;

    public AdLoadSettings(AdUnitSettingManager settingManager, String unitId) {
        this.settingManager = settingManager;
        this.unitId = unitId;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, unitId + " AdUnitSetting error : " + volleyError);

        settingManager.onFetchFinished(unitId, null);
    }

    @Override
    public final void onSuccessResponse(Object response) {
        AdUnitSetting adUnitSettingResponse = (AdUnitSetting) response;
        // A null body is turned into an error, so the manager gets null only through the error
        // path and the failure is logged the same way as a network error.
        if (adUnitSettingResponse == null) {
            VolleyError volleyError = new VolleyError("AdUnitSetting, AdUnitSettingResponse is null");
            onErrorResponse(volleyError);
            return;
        }

        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, unitId + " AdUnitSetting success : " + adUnitSettingResponse);

        settingManager.onFetchFinished(unitId, adUnitSettingResponse);
    }
}

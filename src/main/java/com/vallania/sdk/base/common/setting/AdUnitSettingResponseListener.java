/*
 * Receives the result of a per-unit setting request and passes it to the manager's onFetchFinished
 * under the key given at construction, which AdUnitSettingManager sets to the composite key such
 * as "reward_42". An error passes null, so the manager keeps and restamps its in-memory setting.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class AdUnitSettingResponseListener implements DravivanRequest.Listener {
    public final String unitId;
    public final AdUnitSettingManager settingManager;

    public AdUnitSettingResponseListener(AdUnitSettingManager settingsManager, String unitId) {
        this.settingManager = settingsManager;
        this.unitId = unitId;
    }

    @Override
    public void onErrorResponse(final VolleyError volleyError) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP,
                new StringBuilder().append(unitId).append(" AdUnitSetting error : ").append(volleyError).toString());
        settingManager.onFetchFinished(unitId, null);
    }

    @Override
    public void onSuccessResponse(final Object response) {
        AdUnitSetting adUnitSettingResponse = (AdUnitSetting) response;
        if (adUnitSettingResponse == null) {
            // A successful but null response is routed through onErrorResponse, so it ends as a
            // null fetch result.
            onErrorResponse(new VolleyError("AdUnitSetting, AdUnitSettingResponse is null"));
        } else {
            VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP,
                    new StringBuilder().append(unitId).append(" AdUnitSetting success : ").append(adUnitSettingResponse).toString());
            settingManager.onFetchFinished(unitId, adUnitSettingResponse);
        }
    }
}

/*
 * Routes the network callback for one ad type to AdTypeSettingManager.onFetchFinished, which
 * clears that type's fetching flag. Errors pass null and successes pass the parsed response.
 */
package com.vallania.sdk.base.common.setting;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class AdTypeSettingListener implements DravivanRequest.Listener {

    public final AdType adType;
    public final AdTypeSettingManager owner;

    public AdTypeSettingListener(AdTypeSettingManager owner, AdType adType) {
        this.owner = owner;
        this.adType = adType;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " error : " + volleyError + " threadName = " + Thread.currentThread().getName());

        // Null tells the owner to reuse its cached setting for this type.
        owner.onFetchFinished(adType, null);
    }

    @Override
    public void onSuccessResponse(Object o) {

        // A null body goes through the error path, so the owner still clears its fetching flag and
        // falls back to the cached setting.
        AdSettingModel adTypeSettingResponse = (AdSettingModel) o;
        if (adTypeSettingResponse == null) {
            onErrorResponse(new VolleyError("AdTypeSettingResponse is null"));
            return;
        }

        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, adType + " success : " + adTypeSettingResponse);

        owner.onFetchFinished(adType, adTypeSettingResponse);

    }
}

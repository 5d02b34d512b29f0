/*
 * Receives the result of the asynchronous valid-campaign lookup that
 * IsReadyApiProvider.checkForDeveloper starts in CampaignStore. It judges the first returned
 * campaign with quickCheck and passes the resulting readiness boolean to the waiting
 * ApiResultCallback.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.campaign.db.CampaignQueryCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;

import java.io.Serializable;
import java.util.List;

class ValidCampaignsCallback implements CampaignQueryCallback {
    public final ApiResultCallback callback;
    public final IsReadyApiProvider provider;

    public ValidCampaignsCallback(IsReadyApiProvider provider, ApiResultCallback callback) {
        this.provider = provider;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Throwable e) {
        if (this.callback != null) {
            this.callback.onSuccess(false);
        }

    }

    @Override
    public final void onSuccess(Object response) {
        // The cast sits outside the try, so a response that is not a List throws out of onSuccess.
        // A null response fails inside the try and is only logged, leaving callback uncalled.
        List responseList = (List)response;
        try {
            if (!responseList.isEmpty()) {
                AdResponse adResponse = (AdResponse)responseList.get(0);
                boolean isReady = this.provider.quickCheck(adResponse);
                if (callback != null) {
                    callback.onSuccess(isReady);
                }
            } else if (callback != null) {
                callback.onSuccess(false);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, new String[]{ErrorFormatter.format("    >> [IsReadyApiProvider] getValidCampaignsByPositionAsync onComplete call back failed: ", e)});
        }

    }
}

package com.vallania.sdk.flow.components.nativead;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiResultCallback;

/**
 * Result of the AdChoices click of a native ad (NativeAd.handleAdChoiceClick): the landing page is
 * opened by the click handler, so the result is only logged.
 */
public final class ClickHandlerCallback implements ApiResultCallback {
    @Override
    public final void onResult(Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [NativeAdImpl] ad choice click result = " + result);
    }
}

package com.vallania.sdk.utils;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiResultCallback;

/** Result callback for a fire-and-forget OM SDK call: the result is only logged. */
public final class ApiCallback implements ApiResultCallback {
    @Override
    public void onResult(Object result) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [OMSDK] ApiCallback result = " + result);
    }
}

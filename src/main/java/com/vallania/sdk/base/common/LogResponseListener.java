/*
 * Request listener that only logs: an error goes to the DEVELOP log as-is, and a success response
 * is cast to ServerResponse first, so any other type throws ClassCastException.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.ServerResponse;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class LogResponseListener implements DravivanRequest.Listener {

    @Override
    public void onErrorResponse(VolleyError error) {
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, error);
    }

    @Override
    public void onSuccessResponse(Object response) {
        ServerResponse networkResponse = (ServerResponse) response;
        VallaniaLog.log(VallaniaLog.SdkLogEvent.DEVELOP, networkResponse);
    }

}

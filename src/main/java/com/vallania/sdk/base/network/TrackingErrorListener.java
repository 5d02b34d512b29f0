/*
 * Adapts request-listener callbacks to a TrackRetryListener, logging each outcome before
 * forwarding it.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.StringUtil;
import com.vallania.sdk.base.common.TrackRetryListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

public final class TrackingErrorListener implements DravivanRequest.Listener {
    public final TrackRetryListener listener;

    public TrackingErrorListener(TrackRetryListener listener2) {
        this.listener = listener2;
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // Falls back to an empty message when no error object is given, but the possibly null
        // error is still forwarded unchanged.
        String errMessage = "";
        if (volleyError != null) {
            errMessage = volleyError.getMessage();
        }
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtil.concat("    >> track onErrorResponse error = ", errMessage));
        this.listener.onErrorResponse(volleyError);
    }

    @Override
    public final void onSuccessResponse(Object response) {
        // The success payload must be a TrackResponse; any other type throws ClassCastException
        // before anything is logged.
        TrackResponse trackResponse = (TrackResponse) response;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track onSuccessResponse");
        this.listener.onSuccessResponse(trackResponse);
    }
}

/*
 * Adapts IntegerListener callbacks to a TrackRetryListener: a failure message is wrapped in a
 * VolleyError, and an integer result becomes a TrackResponse.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.StringUtil;
import com.vallania.sdk.base.common.TrackRetryListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

public final class TrackingResponseListener implements IntegerListener {
    public final TrackRetryListener listener;

    public TrackingResponseListener(TrackRetryListener listener2) {
        this.listener = listener2;
    }

    @Override
    public final void onFailure(String volleyError) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, StringUtil.concat("    >> track onErrorResponse error = ", volleyError));
        // The failure text becomes the VolleyError message, so the retry listener gets the same
        // error type it gets from request failures.
        this.listener.onErrorResponse(new VolleyError(volleyError));
    }

    @Override
    public final void onSuccess(Object response) {
        // Expects a non-null Integer, which becomes the TrackResponse value; a null throws
        // NullPointerException when unboxed.
        Integer response2 = (Integer) response;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> track onSuccessResponse");
        this.listener.onSuccessResponse(new TrackResponse(response2.intValue()));
    }
}

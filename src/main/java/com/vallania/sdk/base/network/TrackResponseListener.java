/*
 * Adapts a request listener to a TrackCallback: each outcome is logged and then passed to the
 * wrapped callback.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.TrackCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

public final class TrackResponseListener implements DravivanRequest.Listener {
    public final TrackCallback listener;

    public TrackResponseListener(TrackCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A null error is logged with an empty message and is still forwarded as null.
        String errorMsg = error != null ? error.getMessage() : "";
        VallaniaLog.AdLogEvent logEvent=VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(logEvent, LogFormatter.concat("    >> track onErrorResponse error = ", errorMsg));
        listener.onErrorResponse(error);
    }

    @Override
    public void onSuccessResponse(Object response) {
        // A response that is not a TrackResponse throws ClassCastException before anything is
        // logged or forwarded; null passes the cast.
        TrackResponse trackResponse=(TrackResponse) response;
        VallaniaLog.AdLogEvent logEvent=VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(logEvent,"    >> track onSuccessResponse");
        listener.onSuccessResponse(trackResponse);
    }
}

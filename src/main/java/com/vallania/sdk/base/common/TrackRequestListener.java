/*
 * Settles the shared TrackHandler state for one URL once its HTTP request ends. Both paths notify
 * every pending callback, drop the URL's lock and remove it from trackingUrls so a later call can
 * send again. Only success records an expiry, so a failed URL can be retried at once.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.TrackResult;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.Date;

public final class TrackRequestListener implements DravivanRequest.Listener {
    public final String trackUrl;
    public final int expireSeconds;
    public TrackRequestListener(String trackUrl, int expireSeconds) {
        this.trackUrl = trackUrl;
        this.expireSeconds = expireSeconds;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        try {
            String msg = "";
            // With a null error the result carries an empty message.
            if (error != null) {
                msg = error.getMessage();
            }

            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, failed message = " + msg);
            TrackHandler.notifyPendingCallbacks(this.trackUrl, new TrackResult(this.trackUrl, msg));
            TrackHandler.removeUrlLock(this.trackUrl);
            TrackHandler.trackingUrls.remove(this.trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onErrorResponse call back Failed: ", e));
        }
    }

    @Override
    public final void onSuccessResponse(Object responseObject) {
        // The cast is outside the try, so a response of another type throws to the caller instead
        // of being logged.
        TrackResponse response = (TrackResponse) responseObject;
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, success, response = " + response);
            TrackHandler.notifyPendingCallbacks(this.trackUrl, new TrackResult(this.trackUrl, false));
            long curTime = System.currentTimeMillis();
            // The long literal keeps the product from overflowing int; with expireSeconds 10 and
            // now 1000000 it stores 1010000.
            curTime += this.expireSeconds * 1000L;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, success, time = " + com.vallania.sdk.base.network.volley.toolbox.HttpDateFormatter.format(new Date(curTime)));
            TrackHandler.trackExpiry.put(this.trackUrl, curTime);
            TrackHandler.removeUrlLock(this.trackUrl);
            TrackHandler.trackingUrls.remove(this.trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onSuccessResponse call back Failed: ", e));
        }
    }
}

/*
 * Receives the outcome of one track GET request started by TrackHandler.startTrack and settles
 * that URL's shared static state. On success it answers every waiting callback with ApiResult(url,
 * false) and stores an expiry of now plus delaySeconds in TrackHandler.expiryTimes. On error it
 * answers the waiters with the error message. Both outcomes drop the URL's lock and remove it from
 * trackingUrls.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.ads.interstitialads.MessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.base.common.model.api.ApiResult;
import com.vallania.sdk.base.manager.Clock;
import com.vallania.sdk.base.manager.ManagerLocks;
import com.vallania.sdk.base.network.DravivanRequest;
import com.vallania.sdk.base.network.volley.VolleyError;
import com.vallania.sdk.track.api.TrackResponse;

import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Track 请求监听器（请求层回调）。
 * - onSuccessResponse：回调等待者，记录到期时间并清理该 URL 的上报状态。
 * - onErrorResponse：以失败结果回调等待者，并清理该 URL 的上报状态。
 */
public final class TrackResponseListener implements DravivanRequest.Listener
{
    public final String trackUrl;
    public final int delaySeconds;

    public TrackResponseListener(final String url, final int time){
        trackUrl = url;
        delaySeconds = time;
    }
    
    @Override
    public void onSuccessResponse(Object response)
    {
        final TrackResponse rsp = (TrackResponse)response;
        try {
            VallaniaLog.log(AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, success, response = "+rsp);
            // 成功后回调上层并记录到期时间
            TrackHandler.finishPendingTasks(trackUrl, new ApiResult(trackUrl, false));
            ReentrantReadWriteLock managerLock = ManagerLocks.readWriteLock;
            long currTime = Clock.Instance.now();
            // delaySeconds is widened to long before the multiplication; for example, 10 seconds
            // at now = 5,000 ms gives an expiry of 15,000, and startTrack skips the URL while now
            // is below that.
            long expirtTime = currTime + delaySeconds * 1000L;
            int toolboxFlag = com.vallania.sdk.base.network.volley.toolbox.HttpDateFormatter.a;
            VallaniaLog.log(AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, success, time = "+ com.vallania.sdk.base.network.volley.toolbox.HttpDateFormatter.format(new Date(expirtTime)));
            TrackHandler.expiryTimes.put(trackUrl, expirtTime);
            // Removing the URL from trackingUrls last lets the next startTrack for it register as
            // a fresh request instead of joining this finished one.
            TrackHandler.removeLock(trackUrl);
            // remove from tracking set
            TrackHandler.trackingUrls.remove(trackUrl);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onSuccessResponse call back Failed: " , e));
        }
    }
    
    @Override
    public void onErrorResponse(VolleyError error)
    {
        try{
            String errMsg = "";
            if(error != null){
                // Waiters get an empty message when error is null.
                errMsg = error.getMessage();
            }
            VallaniaLog.log(AdLogEvent.CUSTOM, "TrackHandler, start Resolved Url, failed message = " + errMsg);
            // No expiry is stored on failure, so the next startTrack for this URL sends a new
            // request right away.
            TrackHandler.finishPendingTasks(trackUrl, new ApiResult(trackUrl, errMsg));
            TrackHandler.removeLock(trackUrl);
            // remove from tracking set
            TrackHandler.trackingUrls.remove(trackUrl);
        }catch (Exception e){
            VallaniaLog.log(AdLogEvent.CUSTOM, MessageFormatter.format("    >> [TrackHandler] makeTrackingHttpRequest onErrorResponse call back Failed: " , e));
        }
    }
}

/*
 * Receives the outcome of a bid request and reports it to DravivanBidHelper tracking and to the
 * BidResultListener. On success it expects a DravivanBidResponse. The placement id, start time and
 * extra parameters held here are passed to the tracking calls.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.network.host.AppSettingListener;

import java.util.Map;

public final class BidResponseCallback implements AppSettingListener {
    public final String placementId;
    public final long requestStartMs;
    public final Map extParams;
    public final DravivanBidHelper.BidResultListener listener;

    public BidResponseCallback(String placementId, long requestStartMs, Map extParams,
            DravivanBidHelper.BidResultListener l) {
        this.placementId = placementId;
        this.requestStartMs = requestStartMs;
        this.extParams = extParams;
        listener = l;
    }

    @Override
    public void onSuccess(Object result) {
        final DravivanBidResponse response = (DravivanBidResponse) result;
        try {
            // A response counts as a success only when it is non-null and has a non-empty request
            // id. For example, a response whose request id is "" falls through to the failure path
            // with reason "error".
            if (response != null && !TextUtils.isEmpty(response.getRequestId())) {
                DravivanBidHelper.trackBiddingSuccess(placementId, response.getRequestId(), requestStartMs, extParams);
                if (listener != null) {
                    listener.onSuccessResponse(response);
                }
                return;
            }
            // Failure reaches the listener once, through notifyError, and is tracked.
            DravivanBidHelper.notifyError(listener, "error");
            DravivanBidHelper.trackBiddingFailed(placementId, "error", requestStartMs, extParams);
        } catch (Throwable ignored) {
            // Failures while reporting the result are swallowed.
        }
    }

    @Override
    public void onError(Throwable error) {
        // A throwable with a null message is reported as "failed". This path calls only
        // notifyError and makes no tracking call.
        DravivanBidHelper.notifyError(listener, error.getMessage() != null ? error.getMessage() : "failed");
    }
}

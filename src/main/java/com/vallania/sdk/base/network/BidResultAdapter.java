/*
 * Bridges DravivanRequest callbacks to a BidResultListener, treating a bid response as a success
 * only when it carries a non-empty request id; a null listener turns both callbacks into no-ops.
 */
package com.vallania.sdk.base.network;

import android.text.TextUtils;

import com.vallania.sdk.base.network.volley.VolleyError;

/**
 * Turns DravivanRequest callbacks into BidResultListener calls.
 */
public final class BidResultAdapter implements DravivanRequest.Listener {
    public final DravivanBidHelper.BidResultListener listener;

    public BidResultAdapter(DravivanBidHelper.BidResultListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onSuccessResponse(Object object) {
        DravivanBidResponse adResponses = (DravivanBidResponse) object;
        try {
            // A null response or a blank request id is reported as an error with the fixed message
            // "error".
            if (adResponses != null
                    && !TextUtils.isEmpty(adResponses.getRequestId())) {
                if (this.listener != null) {
                    this.listener.onSuccessResponse(adResponses);
                }
            } else {
                if (this.listener != null) {
                    this.listener.onErrorResponse("error");
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final void onErrorResponse(VolleyError volleyError) {
        // Any exception thrown here, from the listener or from a null volleyError, is caught and
        // dropped.
        try {
            if (this.listener != null) {
                this.listener.onErrorResponse(volleyError.getMessage());
            }
        } catch (Exception e) {
        }
    }
}

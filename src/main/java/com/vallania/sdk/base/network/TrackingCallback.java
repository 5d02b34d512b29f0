/*
 * Adapts the generic Integer-status BidCallback to a TrackingResponseListener. Errors reach the
 * listener as whatever OkHttpDirectRequester.describeError builds for them under the
 * "TrackingRequest" tag, not as the raw Throwable.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * Forwards tracking request results to a {@link TrackingResponseListener}, logging any
 * exception thrown by the listener instead of propagating it.
 */
public final class TrackingCallback implements BidCallback<Integer> {
    public final TrackingResponseListener delegate;

    public TrackingCallback(TrackingResponseListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onSuccess(Integer status) {
        // Catching Throwable stops a failing listener from reaching the code that delivers the
        // result. The failure is logged together with the throwable.
        try {
            delegate.onSuccess(status);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    "TrackingRequest onSuccess callback failed", t);
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            delegate.onFailure(OkHttpDirectRequester.describeError("TrackingRequest", error));
        } catch (Throwable t) {
            // The failure is formatted into the message and logged without a separate throwable
            // argument.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format(
                    "    >> [TrackingRequest] onError callback failed: ", t));
        }
    }
}

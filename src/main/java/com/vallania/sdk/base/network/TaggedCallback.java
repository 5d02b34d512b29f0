package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * A {@link BidCallback} that forwards the status code and errors to an
 * {@link IntegerListener}, naming the calling component in error descriptions
 * and log messages. Exceptions thrown by the listener are logged, not propagated.
 */
public final class TaggedCallback implements BidCallback<Integer> {
    public final IntegerListener delegate;
    public final String tag;

    public TaggedCallback(IntegerListener delegate, String tag) {
        this.delegate = delegate;
        // The tag appears in error descriptions and in log text; a null tag prints as "null" in
        // logs.
        this.tag = tag;
    }

    @Override
    public void onSuccess(Integer status) {
        try {
            delegate.onSuccess(status);
        } catch (Throwable t) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE,
                    tag + " onSuccess callback failed", t);
        }
    }

    @Override
    public void onError(Throwable error) {
        try {
            delegate.onFailure(OkHttpDirectRequester.describeError(tag, error));
        } catch (Throwable t) {
            // The failure only enters the message through its toString, unlike onSuccess, which
            // passes the throwable itself to the log.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [" + tag + "] onError callback failed: " + t);
        }
    }
}

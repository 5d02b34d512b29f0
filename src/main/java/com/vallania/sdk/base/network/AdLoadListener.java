/*
 * Delivers the result of a queued ad request back into the AdLoader that created it. On error it
 * logs the message, marks the loader failed and no longer loading, then passes the error to the
 * loader's deliverError. On success it holds the loader's lock while it stores the iterator as the
 * loader's pending responses. If at least one response remains, it takes the next one and gives it
 * to the loader's response listener.
 */
package com.vallania.sdk.base.network;

import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class AdLoadListener implements DravivanRequest.Listener<AdResponseIterator> {
    public final AdLoader requester;

    public AdLoadListener(AdLoader requester) {
        this.requester = requester;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.RESPONSE_RECEIVED, error.getMessage());
        requester.failed = true;
        requester.loading = false;
        requester.deliverError(error);
    }

    @Override
    public final void onSuccessResponse(AdResponseIterator response) {
        synchronized (requester.lock) {
            requester.loading = false;
            requester.pendingResponses = response;
            if (response.hasNext()) {
                // 取出下一条广告并回调
                AdLoader loader = requester;
                AdResponse adResponse;
                try {
                    adResponse = loader.pendingResponses.iterator.next();
                } catch (Exception e) {
                    // If next() throws, the listener is still called, with onSuccess(null).
                    adResponse = null;
                }
                if (loader.contextRef.get() != null) {
                    SystemClock.uptimeMillis();
                }
                AdResponseCallback callback = loader.responseListener;
                if (callback != null) {
                    callback.onSuccess(adResponse);
                }
            }
        }
    }
}

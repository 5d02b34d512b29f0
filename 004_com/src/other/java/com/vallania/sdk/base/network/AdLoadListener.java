/*
 * Receives the outcome of an ad request and updates the shared AdLoader. On success it clears
 * loading, stores the response iterator and passes the first AdResponse to the loader's listener,
 * all while holding loader.lock. On error it logs the message, marks the loader failed, clears
 * loading and hands the error to deliverError.
 */
package com.vallania.sdk.base.network;

import android.content.Context;
import android.os.SystemClock;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.volley.VolleyError;

public final class AdLoadListener implements DravivanRequest.Listener {

    public final AdLoader loader;

    public AdLoadListener(AdLoader loader) {
        this.loader = loader;
    }

    @Override
    public final void onSuccessResponse(Object response) {
        AdResponseIterator adResponse = (AdResponseIterator)response;
        synchronized (loader.lock) {
            loader.loading = false;
            loader.responseIterator = adResponse;
            // If the iterator is empty, no callback fires, and the loader only has loading cleared
            // and the empty iterator stored.
            if (loader.responseIterator.hasNext()) {
                AdResponse next;
                try {
                    next = (AdResponse) loader.responseIterator.iterator.next();
                } catch (Exception e) {
                    // A failing next() does not stop delivery: the listener then receives null
                    // instead of an ad.
                    next = null;
                }
                if ((Context) loader.contextRef.get() != null) {
                    SystemClock.uptimeMillis();
                }
                if (loader.adLoadListener != null) {
                    loader.adLoadListener.onSuccess(next);
                }
            }
        }
    }

    @Override
    public final void onErrorResponse(VolleyError errorMessage) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.RESPONSE_RECEIVED, errorMessage.getMessage());
        loader.failed = true;
        loader.loading = false;
        loader.deliverError(errorMessage);
    }
}

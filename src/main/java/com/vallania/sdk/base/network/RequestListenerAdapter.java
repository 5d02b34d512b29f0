/*
 * Passes BidCallback results to a DravivanRequest.Listener. A success result is cast to
 * AdResponseIterator. An error is converted with AdLoader.toVolleyError before onErrorResponse.
 */
package com.vallania.sdk.base.network;

public final class RequestListenerAdapter implements BidCallback {
    public final DravivanRequest.Listener listener;

    public RequestListenerAdapter(AdLoader adLoader, DravivanRequest.Listener l) {
        listener = l;
    }

    @Override
    public void onSuccess(Object result) {
        final AdResponseIterator iterator = (AdResponseIterator) result;
        listener.onSuccessResponse(iterator);
    }

    @Override
    public void onError(Throwable error) {
        final com.vallania.sdk.base.network.volley.VolleyError adError = AdLoader.toVolleyError(error);
        listener.onErrorResponse(adError);
    }
}

/*
 * Delivers a response on the calling thread. A request cancelled by then is finished without
 * either callback; otherwise the result or the error goes out, then the request finishes with
 * "done".
 */
package com.vallania.sdk.base.network.volley;

public final class ExecutorDelivery implements ResponseDelivery {
    public ExecutorDelivery(final MainThreadPoster poster) {
    }

    @Override
    public final void deliver(final Request request, Response response) {

        request.markDelivered();
        request.addMarker("post-response");


        if (request.isCanceled()) {
            request.finish("canceled-at-delivery");
        } else {

            // Success is decided only by a null error, so a null result with no error still goes
            // to deliverResponse.
            if (response.error == null) {
                request.deliverResponse(response.result);
            } else {
                request.deliverError(response.error);
            }

            request.finish("done");
        }
    }

}

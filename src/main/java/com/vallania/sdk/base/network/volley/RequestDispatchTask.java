package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.common.executor.ChainableRunnable;

/**
 * Runs one request of a queue on an executor thread: takes it off the network queue, performs it,
 * parses the answer and delivers the result or the error.
 */
public final class RequestDispatchTask implements ChainableRunnable {
    private final RequestQueue queue;
    private final Request request;

    public RequestDispatchTask(RequestQueue queue, Request request) {
        this.queue = queue;
        this.request = request;
    }

    /** The pool's rejection handler drops the task without throwing: the request gets an error. */
    @Override
    public void onRejected() {
        if (queue.networkQueue.remove(request)) {
            queue.delivery.deliver(request, new Response(new VolleyError("request dispatch rejected")));
        }
    }

    @Override
    public void run() {
        queue.networkQueue.remove(request);
        request.addMarker("network-queue-take");
        if (request.isCanceled()) {
            request.finish("network-discard-cancelled");
            return;
        }
        queue.sendRequestEvent(request, 1); // network dispatch started
        try {
            NetworkResponse networkResponse = queue.network.performRequest(request);
            request.addMarker("network-http-complete");
            Response response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");
            queue.delivery.deliver(request, response);
        } catch (VolleyError error) {
            queue.delivery.deliver(request, new Response(error));
        } catch (Exception e) {
            queue.delivery.deliver(request, new Response(new VolleyError(e)));
        }
        queue.sendRequestEvent(request, 2); // network dispatch finished
    }
}

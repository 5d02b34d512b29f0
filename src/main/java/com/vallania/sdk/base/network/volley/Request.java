/*
 * A request carried by RequestQueue. It holds method, URL, tag, retry policy and a link to its
 * queue, and gets a sequence number when added, so the priority queue serves requests in the order
 * they arrived. Subclasses supply parseNetworkResponse and deliverResponse, and errors go to the
 * listener given at construction. Cancel only sets a flag that the dispatch task checks before it
 * sends the request. Finish hands the request back to its queue.
 */
package com.vallania.sdk.base.network.volley;

import java.util.Collections;
import java.util.Map;

/**
 * Base of every request of the SDK's Volley: method, URL, body, retry policy and the delivery of
 * the parsed result or of an error to the listeners.
 */
public abstract class Request<T> implements Comparable<Request<T>> {

    /** The HTTP methods, by the codes the stacks switch on. */
    public interface Method {
        int DEPRECATED_GET_OR_POST = -1;
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
        int HEAD = 4;
        int OPTIONS = 5;
        int TRACE = 6;
        int PATCH = 7;
    }

    private final int method;
    private final String url;
    private final Response.ErrorListener errorListener;
    /**
     * An Integer, so that unset can be told apart from 0; getSequence throws until setSequence has
     * run.
     */
    private Integer sequence;
    /**
     * Null until the queue's add sets it; finish does nothing while it is null.
     */
    private RequestQueue requestQueue;
    private boolean shouldCache = true;
    /**
     * Volatile because cancel can come from any thread while the executor thread reads the flag.
     */
    private volatile boolean canceled = false;
    private boolean responseDelivered = false;
    private RetryPolicy retryPolicy;
    private Object tag;

    public Request(int method, String url, Response.ErrorListener listener) {
        this.method = method;
        this.url = url;
        this.errorListener = listener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * The three timeouts of the retry policy's current timeout, or null without a policy.
     */
    public RequestTimeout getRequestTimeout() {
        if (retryPolicy == null) {
            return null;
        }
        // An int widened to long for all three, so a current timeout of 2500 gives
        // RequestTimeout(2500, 2500, 2500).
        int timeoutMs = retryPolicy.getCurrentTimeout();
        return new RequestTimeout(timeoutMs, timeoutMs, timeoutMs);
    }

    /**
     * Does nothing, so marker tags have no effect.
     */
    public void addMarker(String tag) {
    }

    /**
     * The tag is ignored; only the queue link matters.
     */
    public void finish(final String tag) {
        if (requestQueue != null) {
            requestQueue.finish(this);
        }
    }

    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        this.requestQueue = requestQueue;
        return this;
    }

    public final Request<?> setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public final int getSequence() {
        if (sequence == null) {
            throw new IllegalStateException("getSequence called before setSequence");
        }
        return sequence;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public byte[] getPostBody() {
        // Delegates to getBody, so a subclass that overrides getBody covers both.
        return getBody();
    }

    public String getPostBodyContentType() {
        return getBodyContentType();
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public byte[] getBody() {
        // Null means the request has no body.
        return null;
    }

    public final Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public final boolean shouldCache() {
        return shouldCache;
    }

    public void markDelivered() {
        responseDelivered = true;
    }

    public boolean hasHadResponseDelivered() {
        return responseDelivered;
    }

    /**
     * Subclasses parse the raw network answer into their result type, or into an error.
     */
    public abstract Response<T> parseNetworkResponse(NetworkResponse response);

    public abstract void deliverResponse(T response);

    public void deliverError(VolleyError error) {
        // With a null listener the error is dropped without notice.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Requests go out in the order they were added.
     */
    @Override
    public int compareTo(Request<T> other) {
        // Sequences 3 and 7 give -4, so 3 goes first. If the two values differ by more than
        // Integer.MAX_VALUE, the int subtraction overflows and the sign flips. This throws
        // IllegalStateException if either side was never sequenced.
        return this.getSequence() - other.getSequence();
    }

    @Override
    public String toString() {
        // Reads the field directly, so an unsequenced request prints "null" instead of throwing as
        // getSequence would.
        return (canceled ? "[X] " : "[ ] ") + getUrl() + " " + sequence;
    }
}

package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.common.executor.TaskExecutor;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.NetRequestType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request queue that hands each added request to the executor chosen by its
 * {@link NetRequestType}.
 */
public class RequestQueue {

    /** Used for generating monotonically-increasing sequence numbers for requests. */
    private final AtomicInteger sequenceGenerator = new AtomicInteger();

    /** The set of all requests currently being processed by this RequestQueue. */
    private final Set<Request> currentRequests = new HashSet<Request>();

    /** The queue of requests that are actually going out to the network. */
    final PriorityBlockingQueue<Request> networkQueue =
        new PriorityBlockingQueue<Request>();

    /** Response delivery mechanism. */
    final ResponseDelivery delivery;
    
    final Network network;
    
    final Cache cache;
    
    private volatile ThreadPoolExecutor executorService = null;
    
    /** Listeners for request events. */
    private final List<RequestEventListener> eventListeners = new ArrayList<RequestEventListener>();

    private final NetRequestType netRequestType;

    /**
     * Creates a queue that sends requests through the given network.
     */
    public RequestQueue(Network network, Cache cache, NetRequestType netRequestType) {

        this.cache = cache;
    	this.network = network;
    	this.delivery = new ExecutorDelivery(new MainThreadPoster());
        this.netRequestType = netRequestType;
    }
    
    /**
     * Resets the queue by calling {@link #stop()}.
     */
    public void start() {
       stop();
    }

    /**
     * Drops the executor reference.
     */
    public void stop() {
    	executorService = null;
    }
    
    /**
     * Gets a sequence number.
     */
    public int getSequenceNumber() {
        // Numbering starts at 1. After Integer.MAX_VALUE the counter wraps to negative values.
        return sequenceGenerator.incrementAndGet();
    }

    /**
     * Gets the {@link Cache} instance being used.
     */
    public Cache getCache() {
        return cache;
    }

    /**
     * Cancels all requests in this queue for which the given filter applies.
     * @param filter The filtering function to use
     */
    public void cancelAll(RequestFilter filter) {
        // The lock is held while filters and cancel run. If either removes from currentRequests on
        // this thread, the for-each fails with ConcurrentModificationException.
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * Cancels all requests in this queue with the given tag. Tag must be non-null
     * and equality is by identity.
     */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new TagFilter(tag));
    }


    /**
     * Adds a Request to the dispatch queue.
     * @param request The request to service
     * @return The passed-in request
     */
    public <T> Request add(Request<T> request) {
        // Tag the request as belonging to this queue and add it to the set of current requests.
        request.setRequestQueue(this);
        // The request is registered before any dispatch, so cancelAll can reach it even before its
        // task runs.
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        // Process requests in the order they are added.
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");

        // Listeners get the queued event before the request reaches the network queue or an
        // executor.
        sendRequestEvent(request, 0); // queued

        beginRequest(request);

        RequestDispatchTask requestDispatchTask = new RequestDispatchTask(this, request);
        // A null netRequestType throws NullPointerException here. A value with no case dispatches
        // nothing.
        switch (netRequestType) {
            case NET_CORE_REQ:
                // Initialises the executors once more if the core executor is missing.
                if (TaskExecutor.coreReqExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor is null");
                    // Initialisation is retried once per add. If the executor is still null, the
                    // request is only logged and stays in currentRequests until finish is called.
                    TaskExecutor.init(null, false);
                }
                if (TaskExecutor.coreReqExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeCoreReq no init");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeCoreReq");
                    try {
                        // execute can throw, for example when the executor rejects the task. The
                        // throwable is logged, so add still returns the request.
                        TaskExecutor.coreReqExecutor.execute(requestDispatchTask);
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor error", e);
                        if (networkQueue.remove(request)) {
                            delivery.deliver(request, new Response(new VolleyError(e)));
                        }
                    }
                }
                break;
            case NET_TRACKER_REQ:
                // Initialises the executors once more if the tracker executor is missing.
                if (TaskExecutor.trackerExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor is null");
                    TaskExecutor.init(null, false);
                }
                if (TaskExecutor.trackerExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeTracker no init");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeTracker");
                    try {
                        TaskExecutor.trackerExecutor.execute(requestDispatchTask);
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor error", e);
                        if (networkQueue.remove(request)) {
                            delivery.deliver(request, new Response(new VolleyError(e)));
                        }
                    }
                }
                break;
            case NET_VOLLEY:
                TaskExecutor.execute(requestDispatchTask);
                break;
        }
        return request;
    }


    /**
     * Puts the request on the network queue.
     */
    public <T> void beginRequest(Request<T> request) {
        sendRequestOverNetwork(request);
    }

    /**
     * Removes a finished request from the set of current requests and notifies the listeners.
     */
    public <T> void finish(Request<T> request) {
        // Remove from the set of requests currently being processed.
        synchronized (currentRequests) {
            // Removing a request that is not present does nothing, but the finished event is still
            // sent.
            currentRequests.remove(request);
        }

        sendRequestEvent(request, 5); // finished
    }

    /**
     * Notifies the request event listeners that a certain event has occurred.
     * @param request The request whose event triggered the notification
     * @param event The request event that has occurred
     */
    public void sendRequestEvent(Request<?> request, int event) {
        // Listeners run on the caller's thread while the lock is held. A listener that adds or
        // removes listeners from inside the callback breaks the ArrayList iteration, and other
        // threads calling add or remove wait until delivery ends.
        synchronized (eventListeners) {
            for (RequestEventListener listener : eventListeners) {
                listener.onRequestEvent(request, event);
            }
        }
    }

    /**
     * Add a {@link RequestEventListener}
     */
    public void addRequestEventListener(RequestEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.add(listener);
        }
    }

    /**
     * Remove a {@link RequestEventListener}
     * @param listener listener
     */
    public void removeRequestEventListener(RequestEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public ResponseDelivery getResponseDelivery() {
        return delivery;
    }

    public <T> void sendRequestOverNetwork(Request<T> request) {
        // PriorityBlockingQueue is unbounded, so add never blocks. Without a comparator, elements
        // must be Comparable or add throws ClassCastException.
        networkQueue.add(request);
    }
}

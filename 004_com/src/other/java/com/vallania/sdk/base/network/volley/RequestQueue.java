/*
 * Tracks added requests, numbers each one, tells listeners about it, puts it on a priority queue
 * and hands a NetworkDispatchTask to one of the shared ExecutorManager executors, chosen by the
 * queue's NetRequestType. add() is the entry point and finish() is its counterpart.
 * currentRequests and eventListeners each have their own monitor, so cancelling, finishing and
 * changing listeners can happen on different threads. If submitting the task throws, the error is
 * delivered through this queue's ResponseDelivery.
 */
package com.vallania.sdk.base.network.volley;

import com.vallania.sdk.base.common.executor.ExecutorManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.NetRequestType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    /**
     * Starts at zero, so the first request added gets sequence 1; the counter is atomic, so
     * concurrent add() calls never get the same number.
     */
    private final AtomicInteger                                 sequenceGenerator = new AtomicInteger();
    /**
     * Holds requests that were added and not yet finished; every access to it synchronizes on the
     * set itself.
     */
    private final Set<Request>                                  currentRequests   = new HashSet<Request>();
    /**
     * Keeps requests in Request's natural ordering; the failure paths in add() remove from it to
     * decide whether to deliver an error.
     */
    final         PriorityBlockingQueue<Request> networkQueue       = new PriorityBlockingQueue<Request>();
    final         Cache                                         cache;
    final         Network                                       network;
    final         ResponseDelivery                              delivery;
    private final List<RequestEventListener>                    eventListeners    = new ArrayList<RequestEventListener>();
    private final NetRequestType                                netRequestType;

    public RequestQueue(Network net, Cache cache, NetRequestType netRequestType) {
        this.cache = cache;
        this.network = net;


        this.delivery = new ExecutorDelivery(new MainThreadPoster());
        this.netRequestType = netRequestType;
    }

    public void start() {
        stop();
    }

    public void stop() {
        executorService = null;
    }

    public int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

    public Cache getCache() {
        return cache;
    }

    /**
     * A request is cancelled only when its tag is the very same object as the filter's tag, so an
     * equal but distinct tag does not match. The cast to TagRequestFilter sits inside the loop, so
     * another filter type throws ClassCastException only when a request is in flight.
     */
    public void cancelAll(RequestFilter filter) {
        synchronized (currentRequests) {
            for (Request request : currentRequests) {
                TagRequestFilter tagFilter = (TagRequestFilter) filter;
                if (request.getTag() == tagFilter.tag) {
                    request.cancel();
                }
            }
        }
    }

    /**
     * With a null tag, the identity check would match every request whose tag is null.
     */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new TagRequestFilter(tag));
    }

    /**
     * In this class only stop() assigns it, always to null, and start() reaches it through stop().
     */
    private volatile ThreadPoolExecutor executorService;

    /**
     * The request goes into currentRequests and networkQueue before its task is submitted, so the
     * catch blocks can still find it in the queue. An ordinal other than 0, 1 or 2 submits no
     * task, and the request stays queued and in flight.
     */
    public <T> Request add(Request request) {
        request.setRequestQueue(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }
        request.setSequence(getSequenceNumber());
        request.addMarker("add-to-queue");


        // Event 0 signals an add; finish() sends event 5.
        sendRequestEvent(request, 0);

        beginRequest(request);

        NetworkDispatchTask networkDispatchTask = new NetworkDispatchTask(this, request);
        // Each request type runs on its own executor
        switch (netRequestType.ordinal()) {
            // If the executor is missing, initExecutors runs once and the executor is checked
            // again; if it is still null, the request is only logged and stays queued.
            case 0:
                if (ExecutorManager.coreRequestExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor is null");
                    ExecutorManager.initExecutors(null, false);
                }

                if (ExecutorManager.coreRequestExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeCoreReq no init");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeCoreReq");
                    try {
                        ExecutorManager.coreRequestExecutor.execute(networkDispatchTask);
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mCoreReqExecutor error", e);
                        // The error is delivered only when this call removed the request, so
                        // nothing is delivered for a request that is no longer in the queue.
                        if (networkQueue.remove(request)) {
                            delivery.deliver(request, new Response(new VolleyError(e)));
                        }
                    }

                }
                break;
            case 1:
                if (ExecutorManager.workExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor is null");
                    ExecutorManager.initExecutors(null, false);
                }

                if (ExecutorManager.workExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeTracker no init");
                } else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeTracker");
                    try {
                        ExecutorManager.workExecutor.execute(networkDispatchTask);
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mTrackerExecutor error", e);
                        if (networkQueue.remove(request)) {
                            delivery.deliver(request, new Response(new VolleyError(e)));
                        }
                    }

                }
                break;
            // Here the success log line comes after the try block, so it is written even when
            // submission failed.
            case 2:
                if (ExecutorManager.ioExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor is null");
                    ExecutorManager.initExecutors(null, false);
                }

                if (ExecutorManager.ioExecutor == null) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "executeIO no init");
                } else {
                    try {
                        ExecutorManager.ioExecutor.execute(networkDispatchTask);
                    } catch (Throwable e) {
                        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM_WITH_THROWABLE, "mIOExecutor error", e);
                        if (networkQueue.remove(request)) {
                            delivery.deliver(request, new Response(new VolleyError(e)));
                        }
                    }

                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeIO");
                }
        }

        return request;
    }

    public <T> void beginRequest(Request request) {
        sendRequestOverNetwork(request);
    }

    public <T> void sendRequestOverNetwork(Request request) {
        networkQueue.add(request);
    }

    /**
     * The request leaves the in-flight set before listeners hear event 5.
     */
    public <T> void finish(Request request) {
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }
        sendRequestEvent(request, 5);
    }

    /**
     * Listeners run in registration order while the list lock is held. If a callback adds or
     * removes a listener on the same thread, the iterator throws ConcurrentModificationException.
     */
    public void sendRequestEvent(Request request, int event) {
        synchronized (eventListeners) {
            Iterator<RequestEventListener> iterator = eventListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onRequestEvent(request, event);
            }
        }
    }

    public void addRequestEventListener(RequestEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.add(listener);
        }
    }

    public void removeRequestEventListener(RequestEventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public ResponseDelivery getResponseDelivery() {
        return delivery;
    }

}

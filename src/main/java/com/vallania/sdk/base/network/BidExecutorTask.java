/*
 * Carries the arguments of one bid request so an executor can run it later through
 * DravivanBidHelper.doBidRequest. When the executor refuses the task, onRejected reports the
 * failure in place of run.
 */
package com.vallania.sdk.base.network;

import com.vallania.sdk.base.common.executor.ChainableRunnable;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.Map;

/**
 * Runs a bid request on an executor. {@link #onRejected()} reports the failure when the
 * core executor rejects the task.
 */
public final class BidExecutorTask implements ChainableRunnable {
    public final String requestId;
    public final String placementId;
    public final DravivanBidHelper.BidResultListener listener;
    public final Map extParams;
    /**
     * Start time passed unchanged to doBidRequest on run and to trackBiddingFailed on rejection.
     */
    public final long requestStartMs;

    public BidExecutorTask(String requestId, String pid, DravivanBidHelper.BidResultListener l, Map extParams,
            long requestStartMs) {
        this.requestId = requestId;
        this.placementId = pid;
        this.listener = l;
        this.extParams = extParams;
        this.requestStartMs = requestStartMs;
    }

    @Override
    public void run() {
        DravivanBidHelper.doBidRequest(requestId, placementId, listener, extParams, requestStartMs);
    }

    /**
     * Tracks the failure first and then notifies the listener, both with the reason "core executor
     * rejected".
     */
    @Override
    public void onRejected() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "bidRequest rejected by core executor");
        DravivanBidHelper.trackBiddingFailed(placementId, "core executor rejected", requestStartMs, extParams);
        DravivanBidHelper.notifyError(listener, "core executor rejected");
    }
}

/*
 * Rejection policy of the work pool, which initPools gives a bounded ArrayBlockingQueue: a refused
 * task is logged and, if it is a ChainableRunnable, told through onRejected; nothing is thrown to
 * the caller.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 *
 * TRACKER的拒绝策略类
 *
 */
public final class TrackerRejectedHandler implements RejectedExecutionHandler {
    @Override
    public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "Tracker execute rejected");
        if (r instanceof ChainableRunnable) {
			((ChainableRunnable) r).onRejected();
		}
    }

}

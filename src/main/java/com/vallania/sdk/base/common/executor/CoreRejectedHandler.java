/*
 * Handles tasks the core-req pool refuses once its threads are busy and its queue is full: it logs
 * them and notifies ChainableRunnable tasks through onRejected, without running or rethrowing
 * them.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class CoreRejectedHandler implements RejectedExecutionHandler {
	@Override
	public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "core execute rejected");
        if (r instanceof ChainableRunnable) {
			((ChainableRunnable) r).onRejected();
		}
	}
	
}

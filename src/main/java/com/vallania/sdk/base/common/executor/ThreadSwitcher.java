/*
 * Computes a value through ThreadPoolManager.executeLight (queued from the main thread, inline
 * otherwise) and hands it to consumer on the main thread via runOnMain; a null supplier yields
 * null, and a null consumer drops the result.
 */
package com.vallania.sdk.base.common.executor;

import com.vallania.sdk.base.common.logging.log.DeveloperLog;

public class ThreadSwitcher {

	public final ScriptTask supplier;
	public ValueConsumer consumer;

	public ThreadSwitcher(ScriptTask supplier) {
		this.supplier = supplier;
	}
	public final boolean executeLight() {
		return ThreadPoolManager.executeLight(this::deliver,"ThreadSwitcher");
	}

	public final void deliver() {
		DeveloperLog.LogD("execute");
		Object obj = null;
		if (supplier != null) {
			obj = supplier.get();
		}
		if (consumer != null) {
			Object finalObj = obj;
			ExecutorHub.mainThreadExecutor.runOnMain(() -> consumer.accept(finalObj));
		}
	}
}

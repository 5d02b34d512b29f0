package com.vallania.sdk.base.common.executor;

/**
 * Runs a BlurTask on the light executor (inline when already off the main thread) and hands its
 * result to onResult on the main thread; a null onResult drops the result.
 */
public class BlurTaskRunner {
    public final BlurTask task;
    public ValueConsumer onResult;

    public BlurTaskRunner(BlurTask task) {
        this.task = task;
    }

    public final boolean start() {
        return ThreadPoolManager.executeLight(this::deliver, "BlurTaskRunner");
    }

    public final void deliver() {
        final Object result = task == null ? null : task.run();
        final ValueConsumer consumer = onResult;
        if (consumer != null) {
            ExecutorHub.INSTANCE.runOnMain(() -> consumer.accept(result));
        }
    }
}

package com.vallania.sdk.base.common.executor;

/**
 * Holds the one main-thread executor; every field names the same instance, under the names its
 * callers use. Background work goes through ThreadPoolManager.
 */
public abstract class ExecutorHub {
    public static final HandlerExecutor INSTANCE = new HandlerExecutor();
    public static final HandlerExecutor instance = INSTANCE;
    public static final HandlerExecutor main = INSTANCE;
    public static final HandlerExecutor mainExecutor = INSTANCE;
    public static final HandlerExecutor mainThread = INSTANCE;
    public static final HandlerExecutor mainThreadExecutor = INSTANCE;
    public static final HandlerExecutor mainHandler = INSTANCE;
    public static final HandlerExecutor executor = INSTANCE;
    public static final HandlerExecutor threadPools = INSTANCE;
    public static final HandlerExecutor Companion = INSTANCE;
    public static final HandlerExecutor DEFAULT = INSTANCE;
    public static final HandlerExecutor MAIN = INSTANCE;

    public static HandlerExecutor getMainExecutor() {
        return INSTANCE;
    }
}

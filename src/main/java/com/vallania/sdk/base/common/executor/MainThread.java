package com.vallania.sdk.base.common.executor;

/** ExecutorHub (the main-thread executor) under the name its callers use. */
public abstract class MainThread extends ExecutorHub {
}

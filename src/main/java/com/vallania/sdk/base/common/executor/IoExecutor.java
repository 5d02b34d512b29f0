package com.vallania.sdk.base.common.executor;

/** ThreadPoolManager under the name its callers use. */
public abstract class IoExecutor extends ThreadPoolManager {
}

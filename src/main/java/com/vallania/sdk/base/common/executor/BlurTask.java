package com.vallania.sdk.base.common.executor;

/** The off-main-thread work of a BlurTaskRunner (decode and blur a bitmap); its result or null. */
public interface BlurTask {
    Object run();
}

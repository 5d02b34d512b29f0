package com.vallania.sdk.base.common.executor;

/** The main-thread executor under the name its callers use. */
public class MainHandler extends ExecutorHandler {
}

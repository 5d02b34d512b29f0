package com.vallania.sdk.base.common.logging;

/** Where {@link VallaniaLog} writes its lines. */
public interface LogPrinter {
    void print(String reqId, String event, String prop, String msg);
}

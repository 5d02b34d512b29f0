package com.vallania.sdk.base.common;

/** Receives the result of a background step (e.g. a recovered ad session, or null). */
public interface ResultCallback {
    void onResult(Object result);
}

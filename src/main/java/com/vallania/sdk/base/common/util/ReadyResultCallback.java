package com.vallania.sdk.base.common.util;

/** The name another version gives {@link SyncResultCallback}. */
public final class ReadyResultCallback extends SyncResultCallback {
    public ReadyResultCallback(boolean[] boolResults, Exception[] errors) {
        super(boolResults, errors);
    }
}

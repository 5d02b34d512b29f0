package com.vallania.sdk.base.common.util;

/** The name another version gives {@link SyncResultCallback}. */
public final class ReadyCheckCallback extends SyncResultCallback {
    public ReadyCheckCallback(boolean[] boolResults, Exception[] errors) {
        super(boolResults, errors);
    }
}

package com.vallania.sdk.base.common.util;

/** The name another version gives {@link SyncResultCallback}. */
public final class AdReadyCallback extends SyncResultCallback {
    public AdReadyCallback(boolean[] boolResults, Exception[] errors) {
        super(boolResults, errors);
    }
}

/*
 * Copies an ApiResultCallback result into caller-owned one-element arrays: a Boolean goes to
 * boolResults[0], an Exception to errors[0], and anything else, null included, leaves both
 * untouched.
 */
package com.vallania.sdk.base.common.util;

import com.vallania.sdk.flow.api.ApiResultCallback;

public class SyncResultCallback implements ApiResultCallback {
    public final boolean[] boolResults;
    public final Exception[] errors;

    public SyncResultCallback(boolean[] boolResults, Exception[] errors) {
        this.boolResults = boolResults;
        this.errors = errors;
    }

    @Override
    public void onResult(Object result) {
        if (result instanceof Boolean) {
            boolResults[0] = (Boolean) result;
        } else if (result instanceof Exception) {
            errors[0] = (Exception) result;
        }
    }
}

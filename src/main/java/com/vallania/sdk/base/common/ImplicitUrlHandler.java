/*
 * Logs the outcome of URL handling as a CUSTOM ad log line with the result's string form appended,
 * and takes no other action on success or failure.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/** The default UrlHandleCallback: only logs the result. */
public final class ImplicitUrlHandler implements UrlHandleCallback {
    @Override
    public void onSuccess(HandleResult successResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, success " + successResult);
    }

    @Override
    public void onFailed(HandleResult failResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "UrlHandler, failed " + failResult);
    }
}

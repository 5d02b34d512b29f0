/*
 * Receives the redirect resolution result, records its status in the shared params, and forwards
 * the resolved URL to the next callback.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.RedirectFailureCallback;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;

import java.util.HashMap;

class RedirectResultCallback implements RedirectFailureCallback {
    public final HashMap params;
    public final RedirectSuccessCallback callback;

    public RedirectResultCallback(HashMap params, RedirectSuccessCallback redirectSuccessCallback) {
        this.params = params;
        this.callback = redirectSuccessCallback;
    }

    @Override
    public final void onResolved(int status, String resolvedUrl) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrl, start Resolved Url, success. status = " + status + "   resolvedUrl = " + resolvedUrl + " status = " + status);
        // ClickThroughHandleListener reads this status into the ClickResult's redirect code, so it
        // must be written before onFinished starts the click.
        this.params.put("click_url_redirect_status", status);
        this.callback.onFinished(resolvedUrl);
    }
}

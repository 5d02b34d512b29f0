/*
 * Turns the UrlHandler outcome of the click-through path into a ClickResult for the caller's
 * callback. On success it reports the action name, the original click URL, the URL actually
 * handled, and the redirect status that RedirectResultCallback stored in the shared params, or 0
 * when no Integer is there. On failure it reports the click URL with the name of the last action
 * tried. Both cases copy fromReplacedUrl from the handler's result.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.HandleResult;
import com.vallania.sdk.base.common.UrlHandleListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;

import java.util.HashMap;

class ClickThroughHandleListener implements UrlHandleListener {
    public final HashMap params;
    public final ApiResultCallback callback;
    public final String clickUrl;

    public ClickThroughHandleListener(HashMap params, ApiResultCallback callback, String clickUrl) {
        this.params = params;
        this.callback = callback;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onSuccess(HandleResult handleResultCallBack) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click url click success, successResult = " + handleResultCallBack);
        int redirectCode = 0;
        // The status is absent when the final URL came from cache or when redirects were skipped,
        // which leaves the code at 0.
        Object code = this.params.get("click_url_redirect_status");
        if (code instanceof Integer) {
            redirectCode = (int)(Integer)code;
        }

        ClickResult clickResult = new ClickResult(handleResultCallBack.urlAction.name(), this.clickUrl, handleResultCallBack.url, redirectCode);
        clickResult.fromReplacedUrl = handleResultCallBack.fromReplacedUrl;
        this.callback.onResult(clickResult);
    }

    @Override
    public final void onFailure(HandleResult handleResultCallBack) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click url click failed, failResult = " + handleResultCallBack);
        ClickResult clickResult = new ClickResult(this.clickUrl, "click failed, lastFailedUrlAction = " + handleResultCallBack.urlAction.name());
        clickResult.fromReplacedUrl = handleResultCallBack.fromReplacedUrl;
        this.callback.onResult(clickResult);
    }
}

/*
 * Turns the UrlHandler outcome of the special-URL attempt into a ClickResult for
 * SpecialUrlResultCallback. On success it reports the action name, the click URL, the handled URL,
 * and any Integer redirect status found in params, else 0. On failure it reports the click URL and
 * the last action tried, and a result not marked success makes SpecialUrlResultCallback fall back
 * to the click-through path. Both cases copy fromReplacedUrl.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.HandleResult;
import com.vallania.sdk.base.common.UrlHandleListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;

import java.util.HashMap;

class SpecialUrlHandleListener implements UrlHandleListener {
    public final HashMap params;
    public final ApiResultCallback callback;
    public final String clickUrl;

    public SpecialUrlHandleListener(HashMap params, ApiResultCallback callback, String clickUrl) {
        this.params = params;
        this.callback = callback;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onSuccess(HandleResult handleResultCallBack) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click special url success, successResult = " + handleResultCallBack);
        int redirectCode = 0;
        // These params are the ones configClickSpecialUrl filled, and none of the code here sets
        // this key. Any status comes from whatever else writes to this map.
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
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click special url failed, failResult = " + handleResultCallBack);
        ClickResult clickResult = new ClickResult(this.clickUrl, "click special failed, lastFailedUrlAction = " + handleResultCallBack.urlAction.name());
        clickResult.fromReplacedUrl = handleResultCallBack.fromReplacedUrl;
        this.callback.onResult(clickResult);
    }
}

/*
 * Turns the outcome of a ClickUrlHandler run into a ClickResult for the caller, taking
 * coordinates, redirect status and the click-sent check from the params map that was handed to the
 * handler.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.HandleResult;
import com.vallania.sdk.base.common.HandleResultListener;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.util.Checks;
import com.vallania.sdk.flow.context.ComponentContext;

import java.util.HashMap;

class SpecialUrlHandleListener implements HandleResultListener {
    public SpecialUrlHandleListener(ClickHandlerApiProvider provider, ComponentContext ctx, HashMap mParams, ApiResultCallback callback, String urlSource) {
        this.flowContext = ctx;
        this.params = mParams;
        this.callback = callback;
        this.clickUrl = urlSource;
    }
    public final ComponentContext flowContext;
    public final HashMap params;
    public final ApiResultCallback callback;
    public final String clickUrl;
    @Override
    public final void onSuccess(HandleResult successResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click special url success, successResult = " + (Object) successResult);
        // A successful inline install is recorded under "inline_install_opened" when a component
        // context was given.
        if (successResult.urlAction == UrlAction.OPEN_INLINE_INSTALL && flowContext != null) {
            flowContext.put("inline_install_opened", Boolean.TRUE);
        }
        // Redirect status defaults to 0 when params hold no Integer under that key.
        int status = 0;
        Object obj = params.get("click_url_redirect_status");
        if (obj instanceof Integer) {
            status = (int) obj;
        }
        boolean isClickUrlSent = Checks.isClickSent(this.params);
        // clickUrl is reported as the source and successResult.url as the URL the handler used;
        // clicked follows the handler's handled flag.
        ClickResult clickResult = new ClickResult(successResult.urlAction.name(), clickUrl, successResult.url, status);
        clickResult.clickSent = isClickUrlSent;
        clickResult.clicked = successResult.handled;
        ClickHandlerApiProvider.fillClickCoordinates(clickResult, params);
        callback.onResult(clickResult);
    }

    @Override
    public final void onFailed(HandleResult handleResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click special url failed, failResult = " + (Object) handleResult);
        // A failure still reports the last action tried, whether it was handled, and the
        // coordinates from params.
        ClickResult clickResult = new ClickResult(clickUrl, "click special failed, lastFailedUrlAction = " + handleResult.urlAction.name());
        clickResult.clicked = handleResult.handled;
        ClickHandlerApiProvider.fillClickCoordinates(clickResult, params);
        callback.onResult(clickResult);
    }
}

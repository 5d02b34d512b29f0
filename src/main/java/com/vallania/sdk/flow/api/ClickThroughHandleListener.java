/*
 * Reports the outcome of handling a clicked URL to an ApiResultCallback as a ClickResult. Success
 * and failure each build one result, copy the handled flag, add click coordinates from the shared
 * params map and call the callback once.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.HandleResult;
import com.vallania.sdk.base.common.HandleResultListener;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.common.util.Checks;

import java.util.HashMap;

/**
 * Converts the click-through outcome into a ClickResult. It matches SpecialUrlHandleListener
 * except that it does not mark inline install.
 */
class ClickThroughHandleListener implements HandleResultListener {
    /**
     * The shared params map of the click. It is read here for the redirect status, the click-sent
     * check and the coordinates.
     */
    public final HashMap params;
    public final ApiResultCallback callback;
    public final String clickUrl;
    public ClickThroughHandleListener(ClickHandlerApiProvider provider, HashMap params, ApiResultCallback callback, String urlSource) {
        this.params = params;
        this.callback = callback;
        this.clickUrl = urlSource;
    }

    @Override
    public final void onSuccess(HandleResult successResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click url click success, successResult = " + (Object) successResult);
        // A missing or non-Integer value leaves the status at 0.
        int status = 0;
        // Set by RedirectResultCallback. It stays 0 when resolution was skipped or a cached URL
        // was used.
        Object obj = params.get("click_url_redirect_status");
        if (obj instanceof Integer) {
            status = (Integer) obj;
        }
        boolean isClickUrlSent = Checks.isClickSent(this.params);
        // Carries the name of the action that handled the URL, the original click URL as the
        // source, the URL actually reached and the redirect status.
        ClickResult clickResult = new ClickResult(successResult.urlAction.name(), clickUrl, successResult.url, status);
        clickResult.clickSent = isClickUrlSent;
        clickResult.clicked = successResult.handled;
        ClickHandlerApiProvider.fillClickCoordinates(clickResult, params);
        callback.onResult(clickResult);
    }

    @Override
    public final void onFailed(HandleResult handleResult) {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "click url click failed, failResult = " + (Object) handleResult);
        // The failure result holds only the source URL and a message naming the last action tried.
        // It gets no redirect status and no clickSent flag.
        ClickResult clickResult = new ClickResult(clickUrl, "click failed, lastFailedUrlAction = " + handleResult.urlAction.name());
        // A failed result still copies the handled flag.
        clickResult.clicked = handleResult.handled;
        ClickHandlerApiProvider.fillClickCoordinates(clickResult, params);
        callback.onResult(clickResult);
    }
}

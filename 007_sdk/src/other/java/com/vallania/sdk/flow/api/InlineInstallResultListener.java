/*
 * Holds the resolved URL while the inline install request is pending. On error it passes that URL
 * unchanged to the parent InlineInstallCheckCallback's next callback, skipping a null callback.
 * InlineApiRequestListener reads parent and resolvedUrl to finish the success case.
 */
package com.vallania.sdk.flow.api;

import com.vallania.sdk.base.common.InlineRequestCallback;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.logging.VallaniaLog;

class InlineInstallResultListener implements InlineRequestCallback {
    public final String resolvedUrl;
    public final InlineInstallCheckCallback parent;

    public InlineInstallResultListener(InlineInstallCheckCallback parent, String resolvedUrl) {
        this.parent = parent;
        this.resolvedUrl = resolvedUrl;
    }

    public final void onError() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "resolveUrlAndCheckInline, onFinished, market, requestInline onError");
        RedirectSuccessCallback callback = this.parent.callback;
        if (callback != null) {
            callback.onFinished(this.resolvedUrl);
        }
    }
}

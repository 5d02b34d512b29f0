/*
 * Turns a tap on a native image ad into click handling, reading the ad response held by the
 * wrapped context object.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.helper.AdViewHelper;

public final class NativeImagePresenter {

    public final NativeImagePresenter2 context;

    public NativeImagePresenter(NativeImagePresenter2 context) {
        this.context = context;
    }

    public final void callbackAdClick() {
        final NativeImagePresenter2 ctx = context;
        // Returns without any click handling when the response, its native part or the
        // click-through URL is missing or empty, so no click callback is built for an ad with
        // nowhere to go.
        if (ctx.adResponse == null || ctx.adResponse.getNativeResponse() == null) return;
        if (TextUtils.isEmpty(ctx.adResponse.getNativeResponse().getClickThroughUrl())) return;

        String clickUrl = ctx.adResponse.getNativeResponse().getClickThroughUrl();
        try {
            if (ctx.adResponse != null) {
                AdViewHelper.handleAdClick(ctx.adResponse, null, new TemplateClickCallback(ctx, clickUrl));
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions end here and are only logged.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [NativeImagePresenter] callbackAdClick Failed: ", e));
        }
    }
}

/*
 * Decides what happens after the special-URL attempt. A ClickResult with its success flag set goes
 * straight to the caller's callback. Anything else, including an object that is not a ClickResult,
 * starts the click-through path: it builds params from the ad and calls resolveUrlAndCheckInline
 * with a ClickThroughResolvedCallback that later opens the resolved URL. The failure result itself
 * is dropped, so the caller sees only the click-through outcome.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.FlowContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

class SpecialUrlResultCallback implements ApiResultCallback {
    public final ApiResultCallback callback;
    public final FlowContext componentContext;
    /**
     * The view context is held strongly while the special-URL attempt runs and is wrapped in a
     * WeakReference only when the fallback starts.
     */
    public final Context context;
    public final AdResponse response;
    public final String clickUrl;
    public final ClickHandlerApiProvider provider;

    public SpecialUrlResultCallback(ClickHandlerApiProvider provider, ApiResultCallback callback, FlowContext componentContext, Context context, AdResponse response, String clickUrl) {
        this.provider = provider;
        this.callback = callback;
        this.componentContext = componentContext;
        this.context = context;
        this.response = response;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onResult(Object callbackObject) {
        boolean isSuccess = callbackObject instanceof ClickResult && ((ClickResult) callbackObject).success;
        if (isSuccess) {
            this.callback.onResult(callbackObject);
        } else {
            // handle the click-through url
            try {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickUrl = " + this.clickUrl);
                // An empty click URL cannot be resolved, so the click ends with a failure at this
                // point.
                if (TextUtils.isEmpty(this.clickUrl)) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickUrl is empty, click false");
                    this.callback.onResult(new ClickResult("", "handleClick, clickUrl is empty, click false"));
                } else {
                    HashMap params = ClickHandlerApiProvider.buildClickThroughParams(this.response, this.clickUrl);
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickData = " + params);

                    // The same params map goes to both resolveUrlAndCheckInline and
                    // ClickThroughResolvedCallback. That lets the redirect status and inline
                    // install URL written during resolution reach the final handler.
                    WeakReference<Context> viewContextWeakReference = new WeakReference<>(this.context);
                    WeakReference<FlowContext> componentContextRef = new WeakReference<>(this.componentContext);
                    this.provider.resolveUrlAndCheckInline(this.componentContext, this.clickUrl, params,
                            new ClickThroughResolvedCallback(this.provider, componentContextRef, this.callback, viewContextWeakReference, this.clickUrl, params));
                }
            } catch (Exception e) {
                // Exceptions thrown while starting the fallback are reported here. Results from
                // later in the chain come through the callbacks passed above.
                this.callback.onResult(new ClickResult("", BannerLogFormatter.format("handleClickThroughUrl, Exception ", e)));
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [ClickHandlerApiProvider] handle failed: ", e));
            }
        }
    }
}

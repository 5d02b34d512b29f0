/*
 * Handles the outcome of a special-url attempt. Anything but a successful ClickResult falls back
 * to the ordinary click-through path for the same click URL. That path builds click params from
 * the ad response and flow context, then passes them to the provider's resolve-and-inline-check
 * step. ClickThroughResolvedCallback later delivers the final result to the same caller callback.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;
import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Passes successful special-url results straight through. Any other result, including a
 * non-ClickResult object, starts the click-through flow: resolve redirects, check inline install,
 * then handle.
 */
class SpecialUrlResultCallback implements ApiResultCallback {
    public final ClickHandlerApiProvider provider;
    public final ApiResultCallback callback;
    public final ComponentContext flowContext;
    public final Context context;
    public final AdResponse response;
    public final String clickUrl;
    /**
     * Arguments are stored as given, and both contexts are held strongly here until the flow wraps
     * them in weak references.
     */
    public SpecialUrlResultCallback(ClickHandlerApiProvider provider, ApiResultCallback callback, ComponentContext ctx,
                              Context context, AdResponse response, String clickUrl) {
        this.provider = provider;
        this.callback = callback;
        this.flowContext = ctx;
        this.context = context;
        this.response = response;
        this.clickUrl = clickUrl;
    }

    @Override
    public final void onResult(Object obj) {
        boolean success = false;
        // A null object fails this instanceof test, so it leaves success false and takes the
        // click-through path.
        if (obj instanceof ClickResult) {
            ClickResult res = (ClickResult) obj;
            success = res.success;
        }
        if (success) {
            // The original object is forwarded unchanged, and no click-through is attempted.
            callback.onResult(obj);
            return;
        }
        try {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickUrl = " + clickUrl);
            // An empty click URL ends the flow here with a failed result.
            if (TextUtils.isEmpty(clickUrl)) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickUrl is empty, click false");
                callback.onResult(ClickHandlerApiProvider.createResultWithCoordinates(flowContext, "handleClick, clickUrl is empty, click false"));
                return;
            }
            // One params map is shared by the resolve step and ClickThroughResolvedCallback, so
            // both see the same entries.
            HashMap params = ClickHandlerApiProvider.configClickThroughUrl(response, flowContext, clickUrl);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, clickData = " + params);
            // Weak references keep the asynchronous resolution from holding the view Context or
            // the ComponentContext.
            WeakReference contextRef = new WeakReference<>(context);
            WeakReference flowContextRef = new WeakReference<>(flowContext);
            provider.resolveUrlAndCheckInline(flowContext, clickUrl, params, new ClickThroughResolvedCallback(provider, flowContextRef, callback, params, contextRef, clickUrl));
        }
        catch (Exception e) {
            // Exceptions thrown while building params or starting resolution become a failed
            // result that carries click coordinates. The failure is reported to the callback
            // before it is logged.
            callback.onResult(ClickHandlerApiProvider.createResultWithCoordinates(flowContext, "handleClickThroughUrl, Exception " + e));
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ClickHandlerApiProvider] handle failed: ", e));
        }
    }
}

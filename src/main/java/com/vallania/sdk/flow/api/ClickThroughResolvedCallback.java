/*
 * Continues the click-through flow once a URL has been resolved: it checks that the weakly held
 * component context still exists and that its activity status allows a click, then opens the
 * resolved URL with a ClickUrlHandler configured from the shared params map. Handler outcomes go
 * to ClickThroughHandleListener, while each early exit reports a ClickResult to the callback,
 * mostly with coordinates taken from params.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.ClickUrlHandler;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.UrlHandleOptions;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.flow.context.ComponentContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

class ClickThroughResolvedCallback implements UrlResolveCallback {
    public final ClickHandlerApiProvider provider;
    /**
     * Both references are weak: flowContextRef holds the component context and contextRef the
     * Android Context used to launch.
     */
    public final WeakReference flowContextRef;
    public final ApiResultCallback callback;
    public final HashMap params;
    public final WeakReference contextRef;
    public final String clickUrl;
    public ClickThroughResolvedCallback(ClickHandlerApiProvider provider, WeakReference flowContextRef,
                              ApiResultCallback callback, HashMap params, WeakReference contextRef, String clickUrl) {
        this.provider = provider;
        this.flowContextRef = flowContextRef;
        this.callback = callback;
        this.params = params;
        this.contextRef = contextRef;
        this.clickUrl = clickUrl;
    }
    @Override
    public final void onResolved(String resolvedUrl) {
        ComponentContext ctx;
        if ((ctx = (ComponentContext) flowContextRef.get()) == null) {
            ClickResult clickResult = new ClickResult("", "handleClick, but context is null");
            ClickHandlerApiProvider.fillClickCoordinates(clickResult, this.params);
            callback.onResult(clickResult);
            return;
        }
        Integer appstauts = (Integer) ctx.get("activity_status");
        // A status of 5 or more stops the click; for example 4 proceeds and 5 is refused, and a
        // missing status lets it through.
        if (appstauts != null && appstauts >= 5) {
            String msg = "handleClick, but current activity status " + appstauts + "  can not handle click";
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, msg);
            ClickResult clickResult = new ClickResult("", msg);
            ClickHandlerApiProvider.fillClickCoordinates(clickResult, this.params);
            callback.onResult(clickResult);
            return;
        }
        Context context = (Context) contextRef.get();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, resolveUrlAndCheckInline, finish ");
        final ClickHandlerApiProvider provider = this.provider;
        String urlSource = clickUrl;
        HashMap params = this.params;
        ApiResultCallback callback = this.callback;
        UrlHandleOptions mOptions = new UrlHandleOptions();
        mOptions.currentUrl = "default";
        mOptions.extras = params;
        mOptions.fallbackHandler = new ClickThroughHandleListener(provider, params, callback, urlSource);
        // Handlers come from the "clickAction" sequence when present and parseable; an empty parse
        // or no key uses UrlAction.SUPPORTED_URL_ACTIONS, which is only copied into the cleared
        // handler list here.
        if (params.containsKey("clickAction")) {
            String clickAction = (String) params.get("clickAction");
            List list = UrlAction.parseActions(clickAction);
            if (list.isEmpty()) {
                list = UrlAction.SUPPORTED_URL_ACTIONS;
            }
            mOptions.handlers.clear();
            mOptions.handlers.addAll(list);
        } else {
            List list = UrlAction.SUPPORTED_URL_ACTIONS;
            mOptions.handlers.clear();
            mOptions.handlers.addAll(list);
        }
        ClickUrlHandler mUrlHandler = new ClickUrlHandler(mOptions);
        // Falls back to the application context when the launch Context has been released; if both
        // are null the click fails, and this result carries no coordinates.
        Context ctx1 = context != null ? context : AppContextHolder.getInstance().getContext();
        if (ctx1 == null) {
            callback.onResult(new ClickResult("", "handleClick, context is null, click false"));
            return;
        } else {
            // The resolved URL is the one opened, but ClickThroughHandleListener reports the
            // original clickUrl as the source.
            mUrlHandler.handleUrl(ctx1, resolvedUrl, false);
        }
    }
}

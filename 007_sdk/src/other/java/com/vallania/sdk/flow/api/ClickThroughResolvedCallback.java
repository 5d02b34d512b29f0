/*
 * Opens the resolved click-through URL once redirect resolution and the inline install check are
 * done. It stops with a failure result when the FlowContext is gone or its activity status is 5 or
 * higher. Otherwise it builds UrlHandler options from the same params map the earlier steps
 * filled, so an inline install URL or redirect status added there reaches the handler and
 * ClickThroughHandleListener. The view context is held weakly and replaced by the application
 * context when gone; without either context, the click fails.
 */
package com.vallania.sdk.flow.api;

import android.content.Context;

import com.vallania.sdk.base.common.AppContextHolder;
import com.vallania.sdk.base.common.RedirectSuccessCallback;
import com.vallania.sdk.base.common.UrlAction;
import com.vallania.sdk.base.common.UrlHandleOptions;
import com.vallania.sdk.base.common.UrlHandler;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.model.api.ClickResult;
import com.vallania.sdk.flow.context.FlowContext;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

class ClickThroughResolvedCallback implements RedirectSuccessCallback {
    /**
     * Weak references keep this pending callback from holding the FlowContext and the view context
     * in memory.
     */
    public final WeakReference contextRef;
    public final ApiResultCallback callback;
    public final WeakReference viewContextRef;
    public final String clickUrl;
    public final HashMap params;
    public final ClickHandlerApiProvider provider;

    public ClickThroughResolvedCallback(ClickHandlerApiProvider provider, WeakReference componentContextRef, ApiResultCallback callback, WeakReference viewContextRef, String clickUrl, HashMap params) {
        this.provider = provider;
        this.contextRef = componentContextRef;
        this.callback = callback;
        this.viewContextRef = viewContextRef;
        this.clickUrl = clickUrl;
        this.params = params;
    }

    @Override
    public final void onFinished(String resolvedUrl) {
        FlowContext componentContext = (FlowContext)this.contextRef.get();
        if (componentContext == null) {
            this.callback.onResult(new ClickResult("", "handleClick, but context is null"));
        } else {
            Integer activityStatus = (Integer)componentContext.get("activity_status");
            // A missing status lets the click proceed. For example, status 4 proceeds and status 5
            // stops the click.
            if (activityStatus != null && activityStatus >= 5) {
                String errorMessage = "handleClick, but current activity status " + activityStatus + "  can not handle click";
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, errorMessage);
                this.callback.onResult(new ClickResult("", errorMessage));
            } else {
                Context viewContext = (Context)this.viewContextRef.get();
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "handleClickThroughUrl, resolveUrlAndCheckInline, finish ");

                UrlHandleOptions options = new UrlHandleOptions();
                options.scene = "default";
                options.params = this.params;
                options.listener = new ClickThroughHandleListener(this.params, this.callback, this.clickUrl);
                // clickAction is the ad's native sequence taken from buildClickThroughParams. When
                // it is absent or parses to no actions, SUPPORTED_URL_ACTIONS is used. Clearing
                // first makes the list replace any actions the options start with.
                if (this.params.containsKey("clickAction")) {
                    List<UrlAction> urlActions = UrlAction.parseActions((String) this.params.get("clickAction"));
                    if (urlActions.isEmpty()) {
                        urlActions = UrlAction.SUPPORTED_URL_ACTIONS;
                    }
                    options.actions.clear();
                    options.actions.addAll(urlActions);
                } else {
                    List<UrlAction> urlActions = UrlAction.SUPPORTED_URL_ACTIONS;
                    options.actions.clear();
                    options.actions.addAll(urlActions);
                }
                UrlHandler urlHandler = new UrlHandler(options);
                if (viewContext == null) {
                    viewContext = AppContextHolder.getInstance().getContext();
                }
                if (viewContext == null) {
                    this.callback.onResult(new ClickResult("", "handleClick, context is null, click false"));
                } else {
                    // The resolved URL is what gets opened. clickUrl is kept only so it can be
                    // reported in the result.
                    urlHandler.handleClickUrl(viewContext, resolvedUrl, false);
                }
            }
        }
    }
}

/*
 * Reports a component's show failure by dispatching an "onShowError" callback through the
 * AdFlowManager held in the context's componentHolder field. showFailed builds a ComponentError
 * from a code and message, while showFailedError forwards an error it is given, and every other
 * public method here delegates to one of these two. A null context or holder is ignored, and
 * exceptions raised while building or dispatching are logged rather than passed to the caller.
 */
package com.vallania.sdk.base.common.util;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

public abstract class ComponentErrorHandler {



    /**
     * Builds an error from the code and message and dispatches "onShowError" through the context's
     * componentHolder. A null ctx or holder does nothing. Exceptions are logged and swallowed.
     */
    public static void showFailed(ComponentContext ctx,int showErrorCode,String errorMsg) {
        if (ctx != null) {
            try {
                AdFlowManager adFlowManager = ctx.componentHolder;
                if (adFlowManager != null) {
                    // The error is built only after the holder is known to be non-null, so none is
                    // made when nothing would receive it.
                    ComponentError componentError = ComponentError.createCustomMsg(showErrorCode,errorMsg);
                    adFlowManager.dispatchCallback("onShowError", componentError);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [ShowFailedHelper]  showFailed Failed: ", e));
            }
        }
    }

    /**
     * Same as showFailed, but passes the given error through unchanged.
     */
    public static void showFailedError(ComponentContext ctx,ComponentError error) {
        if (ctx != null) {
            try {
                AdFlowManager adFlowManager = ctx.componentHolder;
                if (adFlowManager != null) {
                    // Only ctx and the holder are checked, so a null error is still dispatched as
                    // given.
                    adFlowManager.dispatchCallback("onShowError", error);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        VideoLogFormatter.format("    >> [ShowFailedHelper]  showFailed Failed: ", e));
            }
        }
    }

    // ======== the names the components use ========

    public static void handle(ComponentContext ctx, ComponentError error) {
        // handle, handleError, notifyError, report and the two-argument reportError are
        // interchangeable aliases that all end in showFailedError.
        showFailedError(ctx, error);
    }

    public static void handleError(ComponentContext ctx, ComponentError error) {
        showFailedError(ctx, error);
    }

    public static void notifyError(ComponentContext ctx, ComponentError error) {
        showFailedError(ctx, error);
    }

    public static void report(ComponentContext ctx, ComponentError error) {
        showFailedError(ctx, error);
    }

    public static void reportError(ComponentContext ctx, ComponentError error) {
        showFailedError(ctx, error);
    }

    /**
     * This overload takes a code and message, so it goes through showFailed and builds a new error
     * instead of forwarding one.
     */
    public static void reportError(ComponentContext ctx, int showErrorCode, String errorMsg) {
        showFailed(ctx, showErrorCode, errorMsg);
    }
}

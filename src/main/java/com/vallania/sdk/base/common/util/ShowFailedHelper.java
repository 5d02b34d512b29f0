/*
 * Reports a show failure to the flow's listeners by dispatching the onShowError callback through
 * the AdFlowManager held by the ComponentContext. notifyShowFailed builds a ComponentError from a
 * code and a message, while notifyShowError forwards an existing one. Both return silently on a
 * null context or holder and only log exceptions, so callers never see a throw.
 */
package com.vallania.sdk.base.common.util;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

public abstract class ShowFailedHelper {

    /**
     * Callback name shared by both methods, so listeners receive the same event for either kind of
     * failure.
     */
    private static final String STATE_ON_SHOW_ERROR = "onShowError";

    public static void notifyShowFailed(ComponentContext flowContext, int errorCode, String showFailedMsg) {
        try {
            if (flowContext == null) {
                return;
            }

            AdFlowManager flowManager = flowContext.componentHolder;
            if (flowManager == null) {
                return;
            }

            flowManager.dispatchCallback(STATE_ON_SHOW_ERROR, ComponentError.createCustomMsg(errorCode, showFailedMsg));
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowFailedHelper]  showFailed Failed: ", e));
        }
    }

    public static void notifyShowError(ComponentContext flowContext, ComponentError error) {
        try {
            if (flowContext == null) {
                return;
            }

            AdFlowManager flowManager = flowContext.componentHolder;
            if (flowManager == null) {
                return;
            }

            flowManager.dispatchCallback(STATE_ON_SHOW_ERROR, error);
        } catch (Exception e) {
            VallaniaLog.log(AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ShowFailedHelper]  showFailed Failed: ", e));
        }
    }
}

/*
 * Finishes a banner show after background session recovery. It takes the banner view that
 * createBannerView's visibility listener stored in the original flow context, copies it into the
 * recovered session's own context, and hands the session to BannerAdController.showSession.
 */
package com.vallania.sdk.base.common;

import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.callbacks.AdEventCallback;
import com.vallania.sdk.flow.AdFlowManager;
import com.vallania.sdk.flow.components.banner.VisibilityTrackingView;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.flow.model.ComponentError;

/**
 * Callback for Banner session recovery.
 * Restores UI context and delegates display to the controller.
 */
public final class BannerRecoveryCallback {

    public final BannerAdController controller;
    public final ComponentContext flowContext;
    public final AdEventCallback callbacks;

    public BannerRecoveryCallback(BannerAdController controller, ComponentContext flowContext,
                                   AdEventCallback callbacks) {
        this.controller = controller;
        this.flowContext = flowContext;
        this.callbacks = callbacks;
    }


    /**
     * Without a stored view there is nowhere to render, so the show fails as not ready through the
     * controller's onSceneError override, and only when callbacks were supplied.
     */
    public final void showAfterRecovery(AdSession adSession) {
        try {

            VisibilityTrackingView restoredBannerView = (VisibilityTrackingView) flowContext.get("banner_content_view");
            if (restoredBannerView == null) {
                if (callbacks != null) {
                    controller.onSceneError(null, ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY));
                }
                return;
            }

            // A null session skips the copy but is still passed to showSession, which repeats the
            // readiness check.
            if (adSession != null) {
                AdFlowManager flowManger = adSession.session;
                flowManger.flowContext.put("banner_content_view", restoredBannerView);
            }

            controller.showSession(adSession);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [BannerAdController] show Failed after recovery: ", e));
        }
    }
}

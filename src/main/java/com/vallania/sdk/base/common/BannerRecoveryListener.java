/*
 * Continues a banner show after session recovery. onResult receives the replacement AdSession and
 * moves the old context's banner content view and visibility tracker into the new session's
 * context. It then passes the session and the stored placement to
 * BannerAdController.restoreSession.
 */
package com.vallania.sdk.base.common;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.callbacks.AdCallback;
import com.vallania.sdk.flow.components.banner.BannerComponent;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.model.ComponentError;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Banner 补救回调：将旧 session 的 contentView 与可见性追踪器迁移到新 session
 */
public final class BannerRecoveryListener implements ResultListener {

    public final BannerAdController controller;
    public final FlowContext flowContext;
    public final AdCallback callback;
    public final String placement;

    public BannerRecoveryListener(BannerAdController controller, FlowContext flowContext, AdCallback callback, String placement) {
        this.controller = controller;
        this.flowContext = flowContext;
        this.callback = callback;
        this.placement = placement;
    }

    @Override
    public final void onResult(Object o) {
        // The result is expected to be an AdSession or null.
        AdSession newSession = (AdSession) o;
        try {
            BannerComponent contentView = (BannerComponent) flowContext.get("banner_content_view");
            // Without a content view there is nothing to move, so restoreSession is skipped. The
            // error goes to the controller's current callback, and is sent only when this
            // listener's stored callback is set.
            if (contentView == null) {
                // 补救失败，处理旧 session 的错误回调
                if (callback != null) {
                    controller.notifyShowError(ComponentError.create(ComponentError.SHOW_FAILED_AD_NOT_READY), null, controller.callback);
                    CopyOnWriteArraySet sessions = AdSessionTracker.sessions;
                }
                return;
            }

            // A null new session skips the move but still reaches restoreSession.
            if (newSession != null) {
                FlowContext newFlowContext = newSession.getFlowManager().getFlowContext();
                newFlowContext.put("banner_content_view", contentView);

                Object tracker = flowContext.get("banner_visible_tracker");
                // The tracker is copied only when one exists, so a missing tracker leaves the new
                // context without that key.
                if (tracker != null) {
                    newFlowContext.put("banner_visible_tracker", tracker);
                }

                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [BannerAdController] recovery: move contentView and tracker to new session");
            }

            controller.restoreSession(newSession, placement);

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerAdController] show Failed after recovery: ", e));
        }
    }
}

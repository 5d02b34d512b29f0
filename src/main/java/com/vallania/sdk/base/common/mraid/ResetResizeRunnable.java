/*
 * Reverses a resize. It detaches the web view and the resize container from their parents and
 * drops the container and its close view. It then puts the web view back into the MRAID component
 * at full size and sets state 2 for the placement.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.ViewGroup;

public final class ResetResizeRunnable implements Runnable {
    public final MraidJsBridge placement;
    public final MraidCommandHandler controller;

    public ResetResizeRunnable(MraidCommandHandler controller, MraidJsBridge placement) {
        this.controller = controller;
        this.placement = placement;
    }


    @Override
    public final void run() {
        // A null container means no resize is active, so running this twice, or with no resize,
        // does nothing.
        if (controller.mraidView.resizeContainer == null) {
            return;
        }
        // The web view must leave its current parent before the addView below, which rejects a
        // child that already has one.
        ViewGroup containerParent = (ViewGroup) controller.mraidView.webView.getParent();
        if (containerParent != null) {
            containerParent.removeView(controller.mraidView.webView);
        }
        containerParent = (ViewGroup) controller.mraidView.resizeContainer.getParent();
        if (containerParent != null) {
            containerParent.removeView(controller.mraidView.resizeContainer);
        }
        controller.mraidView.resizeContainer = null;
        controller.mraidView.resizeCloseView = null;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        controller.mraidView.addView(controller.mraidView.webView, params);
        controller.mraidView.setState(placement, 2, true);
    }
}

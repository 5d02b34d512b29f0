/*
 * Undoes an MRAID resize. When a resize container exists, it detaches the web view and the
 * container, clears the container and close-area fields, puts the web view back into the ad view
 * at full size and reports Default (2) through the given bridge.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.ViewGroup;

public final class CloseDefaultRunnable implements Runnable {
    public final MraidCommandHandler presenter;

    public final MraidBridge state;

    public CloseDefaultRunnable(MraidCommandHandler commandHandler, MraidBridge state) {
        presenter = commandHandler;
        this.state = state;
    }

    @Override
    public final void run() {
        MraidAdView controller = presenter.controller;
        // With no resize container there is nothing to restore, so no state is reported.
        if (controller.resizeContainer == null) {
            return;
        }
        // The web view must leave its current parent before addView, because Android refuses to
        // add a child that already has a parent.
        ViewGroup containerParent =
                (ViewGroup) controller.webView.getParent();
        if (containerParent != null) {
            containerParent.removeView(controller.webView);
        }
        ViewGroup adContainerParent =
                (ViewGroup) controller.resizeContainer.getParent();
        if (adContainerParent != null) {
            adContainerParent.removeView(controller.resizeContainer);
        }
        controller.resizeContainer = null;
        controller.closeArea = null;
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        controller.addView(controller.webView, layoutParams);
        // view state 2 is "Default"
        controller.setViewState(state, 2, true);
    }
}

/*
 * Undoes an expanded ad when run. It takes the shown web view out of the expand dialog's root
 * layout, then either returns the one-part web view to the component or tears down the two-part
 * view. It then clears the dialog, sets state 2 through the default bridge and closes the ad.
 */
package com.vallania.sdk.base.common.mraid;

public final class CloseExpandRunnable implements Runnable {
    public final MraidCommandHandler controller;

    public CloseExpandRunnable(MraidCommandHandler controller) {
        this.controller = controller;
    }


    @Override
    public final void run() {
        // In a one-part expand the same webView sits in the dialog, so it must leave that layout
        // before addView, which rejects a child that still has a parent.
        if (!controller.mraidView.twoPartExpanded) {
            controller.mraidView.expandDialog.rootLayout.removeView(controller.mraidView.webView);
            controller.mraidView.addView(controller.mraidView.webView);
        } else {
            controller.mraidView.expandDialog.rootLayout.removeView(controller.mraidView.twoPartWebView);
            // Destroyed before its references are cleared; resetting twoPartExpanded sends the
            // next close down the one-part branch.
            if (controller.mraidView.twoPartWebView != null) controller.mraidView.twoPartWebView.destroy();
            controller.mraidView.twoPartWebView = null;
            controller.mraidView.twoPartBridge = null;
            controller.mraidView.twoPartExpanded = false;
        }
        controller.mraidView.expandDialog = null;
        controller.mraidView.setState(controller.mraidView.defaultBridge, 2, true);
        controller.mraidView.closeAd();
    }
}

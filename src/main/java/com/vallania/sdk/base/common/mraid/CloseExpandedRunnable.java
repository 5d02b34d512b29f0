/*
 * Closes an expanded ad. A one-part ad moves its web view from the dialog back into the ad view. A
 * two-part ad removes and destroys its second web view and clears the two-part fields. It then
 * drops the dialog reference, reports Default (2) on the default bridge and restores the saved
 * activity orientation.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

public final class CloseExpandedRunnable implements Runnable {

    public final MraidCommandHandler presenter;

    public CloseExpandedRunnable(MraidCommandHandler presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        MraidAdView controller = presenter.controller;
        if (!controller.twoPart) {
            // Reads expandDialog without a null check, so the dialog must still be set when this
            // runs.
            controller.expandDialog.rootLayout
                    .removeView(controller.webView);
            controller.addView(controller.webView);
        } else {
            if (controller.twoPartWebView != null) {
                controller.expandDialog.rootLayout
                        .removeView(controller.twoPartWebView);
                controller.twoPartWebView.destroy();
            }
            controller.twoPartWebView = null;
            controller.twoPartBridge = null;
            controller.twoPart = false;
        }
        controller.expandDialog = null;
        controller.setViewState(controller.defaultBridge, 2, true);
        Activity activity = controller.getActivity();
        if (null != activity &&
                controller.requestedOrientation != -32768) {
            activity.setRequestedOrientation(controller.requestedOrientation);
        }
    }
}

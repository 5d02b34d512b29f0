/*
 * Runnable that tears down the MRAID web view controller, optionally clears the ad view's parent
 * container, then finishes the ad; any exception from these steps is caught and ignored.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.ViewGroup;

public final class AdCleanupTask implements Runnable {

    public final MraidWebView controller;

    public AdCleanupTask(MraidWebView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        try {
            controller.tearDown();
            // Only in mode 1; removeAllViews drops every child of that parent, not just the ad
            // view.
            if (controller.parentCleanupMode == 1) {
                View adView = controller.getAdView();
                if (adView instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    if (parent != null) {
                        parent.removeAllViews();
                    }
                }
            }
            controller.finishAd();
        } catch (Exception e) {

        }
    }
}

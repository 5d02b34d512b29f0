/*
 * Reports a page index change to the controller's ad listener when the task runs.
 */
package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.base.common.banner.BannerPageListener;

public final class NotifyPageTask implements Runnable {

    public final MraidAdView controller;
    public final int index;

    public NotifyPageTask(MraidAdView controller, int index) {
        this.controller = controller;
        this.index = index;
    }

    @Override
    public void run() {
        // Listeners that don't implement BannerPageListener are ignored, and instanceof is false
        // for null, so a missing listener is skipped too.
        if (controller.adListener instanceof BannerPageListener) {
            ((BannerPageListener) controller.adListener).onPageChanged(index);
        }
    }
}

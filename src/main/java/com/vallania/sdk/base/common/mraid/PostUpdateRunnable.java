/*
 * Wraps the MRAID component's updateState call in a Runnable, so the controller can post it to run
 * later.
 */
package com.vallania.sdk.base.common.mraid;

public final class PostUpdateRunnable implements Runnable {
    public final MraidCommandHandler controller;

    public PostUpdateRunnable(MraidCommandHandler controller) {
        this.controller = controller;
    }


    @Override
    public final void run() {
        controller.mraidView.updateState();
    }
}

/*
 * Runs a task and catches every Throwable, Errors included, logging it through
 * controller.logError, so a failing task never propagates to the thread running this wrapper.
 */
package com.vallania.sdk.base.common.mraid;

public final class UiThreadRunnable implements Runnable {
    public final Runnable task;
    public final MraidAdView controller;    
    public UiThreadRunnable(MraidAdView controller, Runnable task) {
        this.controller = controller;
        this.task = task;
    }
    @Override
    public final void run() {
        try {
            task.run();
        } catch(Throwable e) {
        	controller.logError("Exception during runOnUiThread:" + e);
        }
    }

}

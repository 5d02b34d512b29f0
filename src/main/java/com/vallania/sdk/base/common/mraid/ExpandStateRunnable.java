/*
 * Runnable that applies the given bridge's state through the ad view's applyState on whichever
 * thread runs it.
 */
package com.vallania.sdk.base.common.mraid;

public final class ExpandStateRunnable implements Runnable {
    public final MraidCommandHandler presenter;

    public final MraidBridge state;

    public ExpandStateRunnable(MraidCommandHandler commandHandler, MraidBridge state) {
        presenter = commandHandler;
        this.state = state;
    }

    @Override
    public final void run() {
        presenter.controller.applyState(state);
    }
}

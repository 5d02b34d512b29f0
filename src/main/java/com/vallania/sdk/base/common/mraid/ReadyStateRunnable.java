/*
 * Runnable that asks the ad view to refresh and push its current state when it runs.
 */
package com.vallania.sdk.base.common.mraid;

public final class ReadyStateRunnable implements Runnable {
    public final MraidCommandHandler presenter;

    public ReadyStateRunnable(MraidCommandHandler commandHandler) {
        presenter = commandHandler;
    }

    @Override
    public final void run() {
        presenter.controller.updateState();
    }
}

package com.vallania.sdk.base.common.mraid.v2;

/**
 * Armed by loadPage; fires when the page did not finish in time and reports a load timeout.
 */
public final class LoadTimeoutTask implements Runnable {
    public final MraidWebViewManager manager;

    public LoadTimeoutTask(MraidWebViewManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.webViewHandler.reportError(4, null, 0, "load timeout", true, null);
    }
}

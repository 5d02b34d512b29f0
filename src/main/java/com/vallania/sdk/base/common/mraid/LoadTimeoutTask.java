package com.vallania.sdk.base.common.mraid;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * Shares errorReported with the HTTP and SSL error paths, so whichever reports first wins.
 */
public final class LoadTimeoutTask implements Runnable {
    public final MraidComponent owner;

    public LoadTimeoutTask(MraidComponent owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        // Reports the error only if none was reported yet
        if (owner.errorReported.compareAndSet(false, true)) {
            owner.reportError(new ComponentError(ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT));
        }
    }
}

/*
 * Fails a banner whose page did not become ready in time; loadBaseUrl posts it and loadAd cancels
 * it.
 */
package com.vallania.sdk.base.common.banner;

import com.vallania.sdk.flow.model.ComponentError;

/**
 * @Description: 处理广告加载超时，触发广告失败
 *
 */
public final class LoadTimeoutTask implements Runnable {

    public final BannerAdView owner;

    public LoadTimeoutTask(BannerAdView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // compareAndSet lets only the first run through; it is still dropped if the owner has
        // already failed.
        if (owner.timeoutFired.compareAndSet(false, true)) {
            ComponentError error = new ComponentError(ComponentError.CODE_LOAD_WEBVIEW_TIMEOUT);
            if (owner.isInteractive()) {
                owner.notifyFailedWithReport(error);
            } else {
                owner.notifyFailed(error);
            }
        }
    }
}

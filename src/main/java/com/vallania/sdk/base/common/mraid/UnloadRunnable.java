/*
 * Handles an MRAID unload. It first reports an unload ComponentError. An expanded ad then clears
 * its expanded state and restores the saved orientation, while a non-expanded ad posts a
 * ClearAdViewTask to the main thread.
 */
package com.vallania.sdk.base.common.mraid;

import android.app.Activity;

import com.vallania.sdk.base.common.executor.MainThread;
import com.vallania.sdk.flow.model.ComponentError;

public final class UnloadRunnable implements Runnable {

    public final MraidCommandHandler presenter;

    public UnloadRunnable(MraidCommandHandler presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        MraidAdView controller = presenter.controller;
        controller.notifyError(new ComponentError(ComponentError.CODE_WEBVIEW_UNLOAD, "ad call unload"));
        if (controller.isExpanded()) {
            controller.clearExpanded();
            Activity activity = controller.getActivity();
            if (null != activity &&
                    controller.requestedOrientation != -32768) {
                activity.setRequestedOrientation(controller.requestedOrientation);
            }
            return;
        }
        MainThread.INSTANCE.post(new ClearAdViewTask(controller));
    }
}

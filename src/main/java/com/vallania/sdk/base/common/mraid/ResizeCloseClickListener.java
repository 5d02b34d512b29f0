/*
 * Close-area click handler for a resized ad. It acts only when the clicked view is the current
 * closeArea, then asks the command handler to close through the resize's bridge.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;

public final class ResizeCloseClickListener implements View.OnClickListener {
    public final ResizeRunnable owner;

    public ResizeCloseClickListener(ResizeRunnable resizeRunnable) {
        owner = resizeRunnable;
    }

    @Override
    public final void onClick(View v) {
        if (v != owner.presenter.controller.closeArea) {
            return;
        }
        owner.presenter.controller.commandHandler.close(owner.state);
    }
}

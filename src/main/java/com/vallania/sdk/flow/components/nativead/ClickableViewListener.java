/*
 * Forwards a click on one of the ad's clickable views to the container's presenter, read at click
 * time so a presenter set or cleared later is respected.
 */
package com.vallania.sdk.flow.components.nativead;

import android.view.View;

public final class ClickableViewListener implements View.OnClickListener {
    public final NativeImageContainer container;

    public ClickableViewListener(NativeImageContainer container) {
        this.container = container;
    }

    @Override
    public final void onClick(View v) {
        if (container.presenter != null) {
            container.presenter.callbackAdClick();
        }
    }
}

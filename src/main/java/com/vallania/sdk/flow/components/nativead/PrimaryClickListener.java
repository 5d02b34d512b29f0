/*
 * Forwards a click on a native image view to the container's presenter as an ad click.
 */
package com.vallania.sdk.flow.components.nativead;

import android.view.View;

public final class PrimaryClickListener implements View.OnClickListener {
    public final NativeImageContainer handler;

    public PrimaryClickListener(NativeImageContainer handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        // The presenter is read at click time, so one assigned after binding still receives the
        // click; a null presenter ignores the click.
        NativeImagePresenter imgClickHandler = handler.presenter;
        if (imgClickHandler != null) imgClickHandler.callbackAdClick();
    }
}

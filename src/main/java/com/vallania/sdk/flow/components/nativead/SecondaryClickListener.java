/*
 * Reports a click as an ad click through the container's current presenter, read at click time; a
 * null presenter makes the click a no-op.
 */
package com.vallania.sdk.flow.components.nativead;

import android.view.View;

public final class SecondaryClickListener implements View.OnClickListener {
    public final NativeImageContainer handler;

    public SecondaryClickListener(NativeImageContainer handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View v) {
        NativeImagePresenter imgClickHandler = handler.presenter;
        if (imgClickHandler != null) imgClickHandler.callbackAdClick();
    }
}

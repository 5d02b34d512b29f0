package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.mraid.v2.event.CloseClickEvent;

public final class CloseButtonClickListener implements View.OnClickListener {
    public final MraidHost controller;

    public CloseButtonClickListener(MraidHost host) {
        this.controller = host;
    }

    @Override
    public final void onClick(View view) {
        // Clicks on any view other than the host's current close button are ignored.
        if (view != this.controller.closeButton) {
            return;
        }
        this.controller.eventBus.post(new CloseClickEvent());
    }
}

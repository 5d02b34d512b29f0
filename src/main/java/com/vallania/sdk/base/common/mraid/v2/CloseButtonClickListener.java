/*
 * Posts a CloseClickEvent on the layout manager's event bus, but only for clicks on that manager's
 * closeView; clicks from any other view it is attached to are ignored.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.mraid.v2.event.CloseClickEvent;

public final class CloseButtonClickListener implements View.OnClickListener {
    public final MraidLayoutManager controller;

    public CloseButtonClickListener(MraidLayoutManager host) {
        this.controller = host;
    }

    @Override
    public final void onClick(View view) {
        if (view != this.controller.closeView) {
            return;
        }
        this.controller.eventBus.post(new CloseClickEvent());
    }
}

/*
 * Forwards view layout changes to the host's event bus as a LayoutChangedEvent, skipping callbacks
 * whose new left, top, right and bottom all equal the old ones, so a layout pass that moves
 * nothing posts no event.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;

import com.vallania.sdk.base.common.mraid.v2.event.LayoutChangedEvent;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final MraidHost controller;

    public LayoutChangeListener(MraidHost host) {
        this.controller = host;
    }

    @Override
    public final void onLayoutChange(View view, int newLeft, int newTop, int newRight, int newBottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (newLeft == oldLeft && newTop == oldTop && newRight == oldRight && newBottom == oldBottom) {
            return;
        }
        this.controller.eventBus.post(new LayoutChangedEvent());
    }
}

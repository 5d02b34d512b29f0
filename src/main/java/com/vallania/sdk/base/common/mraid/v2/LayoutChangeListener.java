/*
 * Posts a LayoutChangedEvent on the layout manager's bus only when a view's bounds actually
 * change. A layout pass with identical left, top, right and bottom posts nothing, so repeated
 * layouts of an unchanged view stay silent.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.view.View;
import android.view.View.OnLayoutChangeListener;

import com.vallania.sdk.base.common.mraid.v2.event.LayoutChangedEvent;

public final class LayoutChangeListener implements OnLayoutChangeListener {

    public final MraidLayoutManager controller;

    public LayoutChangeListener(MraidLayoutManager controller) {
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // 手动检查尺寸更改
        if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
            controller.eventBus.post(new LayoutChangedEvent());
        }
    }
}

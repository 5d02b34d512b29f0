/*
 * Collapses an expanded ad back to its default state, run via runAsync from close. When expanded,
 * it recycles the holder and drops the expanded bridge, then resets orientation and pushes state 2
 * to the default bridge with notification.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class CloseTask implements Runnable {

    public final MraidBridgeHandler handler;

    public CloseTask(MraidBridgeHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        MraidBridgeHandler handler = this.handler;

        handler.expandController.setExpanded(handler.expandState.expanded);

        if (handler.expandState.expanded) {
            handler.webViewHolder.recycle();
            handler.expandedBridge = null;
            handler.expandState.expanded = false;
        }

        handler.orientationHelper.reset();
        handler.updateLayoutForState(handler.defaultBridge, 2, true);
    }
}

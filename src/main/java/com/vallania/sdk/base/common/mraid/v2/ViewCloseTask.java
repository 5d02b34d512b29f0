/*
 * Closes the MRAID view. It passes the current expanded flag to the expand controller and tears
 * down expanded-only state when needed. It then stops orientation tracking and reports state 2 to
 * the default bridge.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class ViewCloseTask implements Runnable {

    public final MraidBridgeHandler controller;

    public ViewCloseTask(MraidBridgeHandler controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // setExpanded receives the flag before it is cleared below, so it sees true when closing
        // from an expanded state.
        controller.expandController.setExpanded(controller.state.expanded);
        if (controller.state.expanded) {

            // Only an expanded view releases the web view holder and drops the expanded bridge.
            // Otherwise the task goes straight to unregistering orientation.
            controller.webViewHolder.release();
            controller.expandedBridge = null;
            controller.state.expanded = false;
        }
        controller.orientationProvider.unregister();
        controller.updateMraidLayoutForState(controller.defaultBridge, 2, true);
    }
}

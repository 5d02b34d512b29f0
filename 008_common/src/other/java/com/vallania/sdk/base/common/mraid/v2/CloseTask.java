/*
 * Runnable that closes the MRAID ad. It passes the host the current expanded flag, releases the
 * expanded web view and bridge if expanded, dismisses every dialog, then reports the new state on
 * the primary bridge.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class CloseTask implements Runnable {
        public final MraidBridgeHandler controller;
        public CloseTask(MraidBridgeHandler controller){
            this.controller = controller;
        }

        @Override
        public void run() {
            // This runs before the flag is cleared below, so the host receives the value from
            // before the close.
            controller.expandController.setExpanded(controller.mraidState.expanded);
            if (controller.mraidState.expanded) {
                controller.webViewHolder.release();
                controller.expandedBridge = null;
                controller.mraidState.expanded = false;
            }
            controller.dialogManager.dismissAll();
            // 2: default state
            controller.updateLayoutForState(controller.primaryBridge, 2, true);
        }
    }

/*
 * Runnable that applies a bridge request's orientation through the dialog manager on the layout
 * manager's activity, then reports the resulting orientation and lock state back to the page.
 */
package com.vallania.sdk.base.common.mraid.v2;

public final class SetOrientationRunnable implements Runnable {
    public final BridgeRequest request;
    public final MraidBridgeHandler manager;

    public SetOrientationRunnable(MraidBridgeHandler manager2, BridgeRequest request2) {
        this.manager = manager2;
        this.request = request2;
    }

    @Override
    public final void run() {
        this.manager.dialogManager.setOrientation(this.manager.layoutManager.getActivity(), this.request);
        String orientation = this.manager.dialogManager.getOrientation();
        boolean locked = this.manager.dialogManager.isLocked();
        // The orientation is applied even for a released request; only the script is skipped.
        // Example: "portrait" and locked true give
        // "mraid.setCurrentAppOrientation({orientation:'portrait',locked:true});".
        if (!this.request.isReleased()) {
            String script = "mraid.setCurrentAppOrientation({orientation:'" + orientation + "',locked:" + locked + "});";
            this.request.webView.evaluateScript(script);
        }
    }
}

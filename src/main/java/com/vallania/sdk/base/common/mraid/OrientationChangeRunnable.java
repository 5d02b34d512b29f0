/*
 * Applies a placement's orientation request to the MRAID component, then reports the resulting
 * orientation and lock flag to that placement's web view through mraid.setCurrentAppOrientation.
 */
package com.vallania.sdk.base.common.mraid;

public final class OrientationChangeRunnable implements Runnable {
    public final MraidJsBridge placement;
    public final MraidCommandHandler controller;

    public OrientationChangeRunnable(MraidCommandHandler controller, MraidJsBridge placement) {
        this.controller = controller;
        this.placement = placement;
    }


    @Override
    public final void run() {
        controller.mraidView.setMRAIDOrientation(this.placement);
        // Read after setMRAIDOrientation, so the script carries the updated values.
        String orientation = controller.mraidView.getOrientation();
        boolean orientationLocked = controller.mraidView.getOrientationLocked();
        // The orientation is quoted as a JS string and the boolean is written bare.
        String script = "mraid.setCurrentAppOrientation({orientation:'" + orientation
                + "',locked:" + orientationLocked + "});";
        this.placement.webView.injectJavaScript(script);
    }
}

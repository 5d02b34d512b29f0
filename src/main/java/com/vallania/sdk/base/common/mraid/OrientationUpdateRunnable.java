/*
 * Applies the bridge's MRAID orientation to the ad view, then reports the result to the creative.
 * For example, orientation x with locked false injects
 * mraid.setCurrentAppOrientation({orientation:'x',locked:false});
 */
package com.vallania.sdk.base.common.mraid;

public final class OrientationUpdateRunnable implements Runnable {
    public final MraidCommandHandler presenter;

    public final MraidBridge state;

    public OrientationUpdateRunnable(MraidCommandHandler commandHandler, MraidBridge state) {
        presenter = commandHandler;
        this.state = state;
    }

    @Override
    public final void run() {
        presenter.controller.setMRAIDOrientation(state);
        String orientation = presenter.controller.getOrientation();
        boolean locked = presenter.controller.getOrientationLocked();
        String script = "mraid.setCurrentAppOrientation({orientation:'" + orientation
                + "',locked:" + locked + "});";
        state.webView.injectJavaScript(script);
    }
}

/*
 * On every layout change, passes the primary bridge's own current state back to
 * controller.setBridgeState with false, so that state is applied again after the view moves or
 * resizes; without a primary bridge nothing happens.
 */
package com.vallania.sdk.base.common.mraid;

import android.view.View;
import android.view.View.OnLayoutChangeListener;

public final class LayoutChangeListener implements OnLayoutChangeListener {

    public final MraidAdView controller;        

    public LayoutChangeListener(MraidAdView controller) {
        this.controller = controller;
    }

    @Override
    public final void onLayoutChange(final View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    	MraidBridge bridge = controller.primaryBridge;
       if(bridge != null){
    	   controller.setBridgeState(bridge, bridge.getState(), false);
       }
    }
}

/*
 * Performs an MRAID resize from the geometry captured at construction. It hands the geometry to
 * the controller's expand controller, which places the web view in the activity's decor view on
 * the first resize and updates the existing resize container after that. On success it pushes
 * layout state 4 to the bridge and recomputes the layout for the host view's context.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class ResizeCommandTask implements Runnable {
    public final MraidBridgeHandler controller;
    public final MraidBridge adResponse;
    public final Activity activity;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public final int offsetX;
    public final int offsetY;

    /**
     * The arguments come in a different order from the fields: geometry first, then the activity
     * and bridge last. Callers must follow this signature, not the field list.
     */
    public ResizeCommandTask(MraidBridgeHandler controller, int left, int top, int width, int height,
                int offsetX, int offsetY, Activity activity, MraidBridge adResponse) {
        this.controller = controller;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.activity = activity;
        this.adResponse = adResponse;
    }

    @Override
    public void run() {
        int orientation = controller.orientationProvider.savedOrientation;
        try {
            // The decor view is cast to ViewGroup so showResized can attach the container to it. A
            // failed cast is caught below and skips the state update.
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            MraidWebView webView = controller.expandController.viewHolder.webView;
            // With no web view there is nothing to resize, so the task ends before the bridge
            // state is touched.
            if (webView == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeResizeUI webView is null ");
                return;
            }
            // First resize attaches the view to the decor view, later ones only update it
            if (controller.expandController.resizeContainer == null) {
                controller.expandController
                        .showResized(decorView, webView, left, top, width, height, offsetX, offsetY);
            } else {
                controller.expandController
                        .updateResized(webView, left, top, width, height, offsetX, offsetY);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "MraidLayoutManager: executeResizeUI error: " + e.getMessage());
            // Any resize failure returns early, so the bridge never reports the new state for a
            // view that was not resized.
            return;
        }
        // These calls sit outside the try block, so an exception from them propagates to whatever
        // runs this task.
        controller.updateMraidLayoutForState(adResponse, 4, true);
        controller.expandController
                .updateLayoutForContext(((View) controller.host).getContext(), controller.state.expanded,
                        adResponse.getState());
    }
}

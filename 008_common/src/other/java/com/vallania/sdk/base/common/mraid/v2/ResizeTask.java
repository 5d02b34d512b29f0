/*
 * Runnable that applies an MRAID resize to the host's web view, using the stored offsets, size and
 * close-button position, then reports the new layout. The activity's decor view is the container
 * unless the host has a layout override. A missing web view or any thrown exception is logged and
 * ends the run, so the layout state is only updated after a successful resize.
 */
package com.vallania.sdk.base.common.mraid.v2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class ResizeTask implements Runnable{
        public final MraidBridgeHandler controller;
        public final int offsetX;
        public final int offsetY;
        public final int width;
        public final int height;
        public final int closeX;
        public final int closeY;
        public final Activity activity;
        public final BridgeRequest action;

        /**
         * Arguments map in order: ox and oy to the offsets, w and h to the size, and cw and ch to
         * the close-button coordinates.
         */
        public ResizeTask(MraidBridgeHandler controller, int ox, int oy, int w, int h, int cw, int ch, Activity activity, BridgeRequest action) {
            this.controller = controller;
            this.offsetX = ox;
            this.offsetY = oy;
            this.width = w;
            this.height = h;
            this.closeX = cw;
            this.closeY = ch;
            this.activity = activity;
            this.action = action;
        }

        @Override
        public void run() {
            MraidHost expandController = controller.expandController;
            int offsetX = this.offsetX;
            int offsetY = this.offsetY;
            int width = this.width;
            int height = this.height;
            int closeX = this.closeX;
            int closeY = this.closeY;
            int flags = controller.pendingCheck.flags;
            try {
                Activity activity = this.activity;
                ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
                MraidWebView mraidWebView = expandController.webViewHolder.webView;
                if(mraidWebView != null){
                    // Without a layout override, the resize takes the activity's decor view as its
                    // root. With one, the overload that takes no root is used.
                    if(expandController.layoutOverride == null){
                        expandController.resize(root, mraidWebView, offsetX, offsetY, width, height, closeX, closeY);
                    }else{
                        expandController.resize(mraidWebView, offsetX, offsetY, width, height, closeX, closeY);
                    }
                }else {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "executeResizeUI webView is null ");
                    return;
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "MraidLayoutManager: executeResizeUI error: "+e.getMessage());
                return;
            }
            // 4: resized state
            controller.updateLayoutForState(this.action, 4, true);
            // Notifies the host of the layout change, passing the layout manager's context, the
            // current expanded flag and the request's callback id.
            controller.expandController.notifyLayoutChange(((View)controller.layoutManager).getContext(), controller.mraidState.expanded, action.getCallbackId());
        }
    }

/*
 * Ties a ViewVisibilityTracker's pre-draw binding to the view's window attachment: attaching calls
 * bindPreDraw and detaching calls unbindPreDraw.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

/**
 * ViewVisibilityTracker 的 OnAttachStateChangeListener
 */
public final class AttachStateListener2 implements View.OnAttachStateChangeListener {
    public final ViewVisibilityTracker lifecycle;

    public AttachStateListener2(ViewVisibilityTracker lifecycle) {
        this.lifecycle = lifecycle;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        lifecycle.bindPreDraw();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        lifecycle.unbindPreDraw();
    }
}

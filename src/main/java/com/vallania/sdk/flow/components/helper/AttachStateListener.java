/*
 * Forwards the watched view's window attach and detach events to its ViewVisibilityTracker2, which
 * binds its pre-draw check on attach and unbinds it on detach.
 */
package com.vallania.sdk.flow.components.helper;

import android.view.View;

public final class AttachStateListener implements View.OnAttachStateChangeListener {

    public final ViewVisibilityTracker2 tracker;

    public AttachStateListener(ViewVisibilityTracker2 tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        tracker.bindPreDraw();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        tracker.unbindPreDraw();
    }
}

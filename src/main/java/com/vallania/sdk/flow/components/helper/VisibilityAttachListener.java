package com.vallania.sdk.flow.components.helper;

import android.view.View;

/**
 * Ties a VisibilityTracker to window attachment: scroll listening lasts only while attached, and
 * each attach or detach schedules a check (a detached view is not shown, so playback pauses).
 */
public final class VisibilityAttachListener implements View.OnAttachStateChangeListener {

    public final VisibilityTracker tracker;

    public VisibilityAttachListener(VisibilityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        tracker.addScrollListener(v);
        tracker.scheduleCheck();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        tracker.scheduleCheck();
        tracker.removeScrollListener(v);
    }
}

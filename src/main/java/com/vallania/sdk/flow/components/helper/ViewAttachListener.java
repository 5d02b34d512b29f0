package com.vallania.sdk.flow.components.helper;

import android.view.View;

/**
 * Ties the tracker to window attachment: checks on attach, and scroll listening lasts only while
 * attached.
 */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {

    public final VideoVisibilityTracker visibilityTracker;

    public ViewAttachListener(VideoVisibilityTracker tracker) {
        visibilityTracker = tracker;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        visibilityTracker.addScrollListener(v);
        visibilityTracker.scheduleVisibilityCheck();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // A detached view is not shown, so the check this schedules pauses a playing video.
        visibilityTracker.scheduleVisibilityCheck();
        visibilityTracker.removeScrollListener(v);
    }
}

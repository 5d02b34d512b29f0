package com.vallania.sdk.flow.components.helper;

import android.view.View;

import com.vallania.sdk.flow.components.video.VideoPlaybackEvents;

/**
 * Ties the tracker to window attachment: checks on attach, and scroll listening lasts only while
 * attached.
 */
public final class ViewAttachListener implements View.OnAttachStateChangeListener {

    public final ViewVisibilityTracker visibilityTracker;

    public ViewAttachListener(ViewVisibilityTracker tracker) {
        visibilityTracker = tracker;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        visibilityTracker.addScrollListener(v);
        visibilityTracker.scheduleVisibilityCheck();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        ViewVisibilityTracker tracker = visibilityTracker;
        try {
            VideoPlaybackEvents callback = tracker.callback;
            // Pauses only if playback was reported visible, and clears the flag so the next attach
            // can play again.
            if (callback != null && tracker.visible) {
                tracker.visible = false;
                callback.pause();
            }
        } catch (Exception ignored) {
        }
        visibilityTracker.removeScrollListener(v);
    }
}

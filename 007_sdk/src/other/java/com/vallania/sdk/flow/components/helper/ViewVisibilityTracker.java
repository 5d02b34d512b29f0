/*
 * Plays and pauses a video as its view enters and leaves the screen. An attach listener registered
 * at construction hooks scroll changes, and each scroll or attach change requests a visibility
 * check. The check runs on the main-thread handler and measures how much of the view is on screen.
 * It calls play or pause only when visibility flips, using the visible field as the last reported
 * state.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vallania.sdk.flow.components.video.VideoPlaybackEvents;

public final class ViewVisibilityTracker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final View trackedView;
    public VideoPlaybackEvents callback;
    public boolean visible = false;
    public long lastCheckTime = 0;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;
    public final Runnable checkRunnable = this::checkVisibility;

    public ViewVisibilityTracker(View view, VideoPlaybackEvents callback) {
        this.trackedView = view;
        this.callback = callback;
        observeView(trackedView);
    }

    public void observeView(View view) {
        if (view == null) { return;}
        try {
            // The scroll listener is only created here; it is attached to the tree observer later,
            // once the view is attached to a window.
            scrollListener = this::scheduleVisibilityCheck;
            view.addOnAttachStateChangeListener(new ViewAttachListener(this));
        } catch (Exception ignored) {}
    }

    public void scheduleVisibilityCheck() {
        try {
            if (checkRunnable != null) {
                // Trailing check: each call cancels the pending run and re-arms it 100 ms later,
                // so the last event of a burst is always checked.
                handler.removeCallbacks(checkRunnable);
                handler.postDelayed(checkRunnable, 100);
            }

            long now = System.currentTimeMillis();
            // Leading check, throttled to once per 100 ms: events at 0, 50 and 120 ms post
            // immediate checks at 0 and 120 only, plus the trailing one at 220 ms.
            if (now - lastCheckTime < 100) { return;}
            lastCheckTime = now;
            handler.post(this::checkVisibility);
        } catch (Exception ignored) {}
    }

    public void checkVisibility() {
        try {
            View view = trackedView;
            if (view == null || callback == null) {return;}
            float visiblePercent = visiblePercent(view);
            // Any visible pixel counts as visible. Play and pause fire only on a change, so
            // repeated checks in the same state do nothing.
            boolean isViewVisible = visiblePercent > 0f;
            if (isViewVisible && !visible) {
                visible = true;
                callback.play();
            } else if (!isViewVisible && visible) {
                visible = false;
                callback.pause();
            }
        } catch (Exception ignored) {
        }
    }

    private float visiblePercent(View view) {
        try {
            if (!view.isShown()) return 0f;
            Rect rect = new Rect();
            if (!view.getGlobalVisibleRect(rect)) return 0f;
            int visibleArea = rect.width() * rect.height();
            int totalArea = view.getWidth() * view.getHeight();
            if (totalArea <= 0) return 0f;
            // Gives the fraction of the view on screen, e.g. a 100x200 view showing 100x50 gives
            // 5000/20000 = 0.25. Hidden, off-screen or zero-size views give 0.
            return visibleArea * 1f / totalArea;
        } catch (Exception ignored) {
            return 0f;
        }
    }

    public void addScrollListener(View view) {
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive() && scrollListener != null) {
                observer.addOnScrollChangedListener(scrollListener);
            }
        } catch (Exception ignored) {
        }
    }

    public void removeScrollListener(View view) {
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive() && scrollListener != null) {
                observer.removeOnScrollChangedListener(scrollListener);
            }
        } catch (Exception ignored) {
        }
    }
}

/*
 * Plays or pauses a video depending on whether its target view is on screen. Construction
 * registers an attach listener and prepares a scroll listener that calls scheduleCheck;
 * addScrollListener and removeScrollListener hook that listener onto a view's ViewTreeObserver.
 * scheduleCheck posts checkVisibility on the main looper, and checkVisibility compares the
 * measured state with the stored visible flag, so play and pause are issued only when the state
 * changes.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vallania.sdk.flow.components.video.VideoPlayCommands;

public final class VisibilityTracker {

    public VideoPlayCommands videoPlayer;
    public final View targetView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    // 未显示:false 已显示:true
    public boolean visible = false;
    /**
     * Kept as a single instance so removeCallbacks can cancel a pending delayed check.
     */
    public final Runnable checkRunnable = this::checkVisibility;

    public ViewTreeObserver.OnScrollChangedListener scrollListener;

    // 时间戳，用于节流
    public long lastCheckTime = 0;

    public VisibilityTracker(View targetView, VideoPlayCommands videoPlayer) {
        this.targetView = targetView;
        this.videoPlayer = videoPlayer;
        setupAttachListener(this.targetView);
    }

    public void setupAttachListener(View view) {
        if (view == null) {
            return;
        }

        try {
            this.scrollListener = this::scheduleCheck;
            view.addOnAttachStateChangeListener(new VisibilityAttachListener(this));
        } catch (Exception e) {

        }

    }

    public void scheduleCheck() {
        try {
            // Each call does two things: it replaces any pending delayed check with one 100 ms
            // later, and it posts an immediate check only if 100 ms have passed since the last
            // immediate one. Example: calls at 0, 50 and 120 ms post immediate checks at 0 and 120
            // and leave one delayed check at 220.
            int intervalMs = 100;
            if (this.checkRunnable != null) {
                this.handler.removeCallbacks(this.checkRunnable);
                this.handler.postDelayed(this.checkRunnable, (long) intervalMs);
            }

            long now = System.currentTimeMillis();
            if (now - this.lastCheckTime < (long) intervalMs) {
                return;
            }

            this.lastCheckTime = now;
            this.handler.post(this::checkVisibility);
        } catch (Exception e) {

        }

    }

    public void checkVisibility() {
        try {
            if (this.targetView == null || this.videoPlayer == null) {
                return;
            }

            boolean isVisible = false;
            try {
                if (this.targetView.isShown()) {
                    Rect visibleRect = new Rect();
                    boolean hasVisibleRect = this.targetView.getGlobalVisibleRect(visibleRect);
                    if (hasVisibleRect) {
                        // Any visible pixel counts, since the ratio only has to exceed zero; 1x1
                        // visible of a 300x200 view gives about 0.0000167 and is still visible.
                        int visibleArea = visibleRect.width() * visibleRect.height();
                        int width = this.targetView.getWidth();
                        int height = this.targetView.getHeight();
                        int totalArea = width * height;
                        // A view with zero width or height, such as one not yet laid out, is
                        // treated as invisible, which also avoids dividing by zero.
                        if (totalArea > 0) {
                            float ratio = 1.0F * (float) visibleArea / (float) totalArea;
                            isVisible = ratio > 0.0F;
                        }
                    }
                }
            } catch (Exception e) {
                // 测量失败时按不可见处理
            }

            if (isVisible && !this.visible) {
                this.visible = true;
                this.videoPlayer.play();
            } else if (!isVisible && this.visible) {
                this.visible = false;
                this.videoPlayer.pause();
            }
        } catch (Exception e) {

        }

    }

    public void addScrollListener(View view) {
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            // A dead observer is skipped; scrollListener is null only when the constructor
            // received a null view, and then nothing is added.
            if (observer.isAlive() && this.scrollListener != null) {
                observer.addOnScrollChangedListener(this.scrollListener);
            }
        } catch (Exception e) {

        }

    }

    public void removeScrollListener(View view) {
        try {
            // Removes the same listener instance that addScrollListener added; a dead observer is
            // left alone.
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive() && this.scrollListener != null) {
                observer.removeOnScrollChangedListener(this.scrollListener);
            }
        } catch (Exception e) {

        }
    }
}

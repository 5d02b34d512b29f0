/*
 * Tracks whether one view stays visible long enough, reporting first visibility once and then a
 * "stayed visible" completion once. start registers an attach listener and, if the view is already
 * attached, a pre-draw listener. Every pre-draw calls performCheck, which asks isViewVisible
 * (shown, attached and, optionally, enough area on screen). The first positive check fires
 * onViewVisible and posts a delayed task on the view. That task confirms visibility when it fires,
 * marks the tracker finished, runs the stay callback and calls stop. The shared flags viewVisible,
 * finished and durationTask decide which of these steps still run.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dravivan.sdk.ad.video.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class ViewVisibilityTracker {

    public final View view;
    public final VisibilityCallback callback;
    /**
     * Capped at 1 in the constructor but not raised from below; a value of 0 or less turns off the
     * area check, so any shown, attached view counts as visible.
     */
    public final double minVisibleRate;   // 0~1
    /**
     * Negative values become 0, and 0 makes the first visible check finish at once without posting
     * a timer.
     */
    public final long duration;              // ms

    /**
     * Set on the first visible check and never reset, so onViewVisible fires at most once per
     * tracker, even across stop and start.
     */
    public boolean viewVisible = false;
    /**
     * Once true, start, bindPreDraw, performCheck and startDurationTask do nothing, and a late
     * addStayVisibleCallback runs its callback immediately.
     */
    public boolean finished = false;
    /**
     * Only one stay callback is held; a second addStayVisibleCallback before finishing replaces
     * the first.
     */
    public Runnable stayVisibleCallback;
    /**
     * Non-null exactly while a timer is pending; startDurationTask relies on it to avoid double
     * posting, and the same instance is needed for removeCallbacks.
     */
    public Runnable durationTask;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public AttachStateListener attachListener;

    /**
     * @param view           要监控的 view
     * @param minVisibleRate 可视面积比例阈值 (0~1)
     * @param duration       持续时间 (ms)
     */
    public ViewVisibilityTracker(View view,
                                 double minVisibleRate,
                                 long duration,
                                 VisibilityCallback callback) {
        this.view = view;

        if (minVisibleRate > 1) {
            minVisibleRate = 1;
        }
        this.minVisibleRate = minVisibleRate;

        if (duration < 0) {
            duration = 0;
        }
        this.duration = duration;
        this.callback = callback;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                "    >> [ViewVisibilityTracker] minVisibleRate = " + minVisibleRate + "   duration = " + duration);
        // Listeners are built once here so start and stop add and remove the very same instances,
        // since removal matches by identity.
        initListeners();
    }

    /**
     * 监听停留阶段完成。
     * 支持在停留过程中较晚注册：若已完成，立即回调一次。
     */
    public final void addStayVisibleCallback(Runnable callback) {
        try {
            if (callback == null) {
                return;
            }
            // When already finished the callback runs on the caller's thread; otherwise it is
            // later run from performCheck or onDurationElapsed.
            if (finished) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] onStayVisibleFinished - already finished, run now");
                callback.run();
            } else {
                this.stayVisibleCallback = callback;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] onStayVisibleFinished - wait for duration");
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] onStayVisibleFinished, Exception = ", e));
        }
    }

    public final void start() {
        try {
            if (finished) return;
            view.addOnAttachStateChangeListener(attachListener);
            // Pre-draw listening is bound here only when the view is already in a window;
            // otherwise this call registers just the attach listener.
            if (view.isAttachedToWindow()) {
                bindPreDraw();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] start");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] start, Exception = ", e));
        }
    }

    public final void stop(String reason) {
        try {
            cancelDurationTask(reason);
            // Stopping before completion drops the pending stay callback, so after a restart it
            // must be registered again to be notified.
            if (!finished) {
                stayVisibleCallback = null;
            }
            unbindPreDraw();
            view.removeOnAttachStateChangeListener(attachListener);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] stop, reason = ".concat(reason));
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] stop, Exception = ", e));
        }
    }

    /**
     * 初始化监听器
     */
    public final void initListeners() {
        // Returning true lets the draw pass go ahead; the listener only observes each frame.
        preDrawListener = () -> {
            performCheck();
            return true;
        };

        attachListener = new AttachStateListener(this);
    }

    /**
     * PreDraw 监听
     */
    public final void bindPreDraw() {
        try {
            if (finished) return;

            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                // Removing first keeps a repeated bindPreDraw from registering the same listener
                // twice on one observer.
                observer.removeOnPreDrawListener(preDrawListener);
                observer.addOnPreDrawListener(preDrawListener);
            }

            // Checks once right away so the state is known without waiting for the next draw.
            performCheck();
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] bindPreDraw, Exception = ", e));
        }
    }

    public final void unbindPreDraw() {
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] unbindPreDraw, Exception = ", e));
        }
    }

    /**
     * 主检查逻辑
     */
    public final void performCheck() {
        try {
            if (finished) return;

            boolean visible = isViewVisible();

            // After the first visibility, each check either keeps the single pending timer or
            // cancels it, so hiding resets the count. Example: duration 1000 ms, visible at t=0,
            // hidden at t=600 cancels, visible at t=900 posts a new timer that fires at t=1900.
            if (viewVisible) {
                // 已经在可见状态
                if (visible) {
                    startDurationTask();
                } else {
                    cancelDurationTask("not visible");
                }
                return;
            }

            // 第一次可见
            if (visible) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] performCheck - ViewVisible");
                viewVisible = true;
                if (callback != null) {
                    callback.onViewVisible();
                }
                // With a duration of 0 the stay phase completes within this same check; the
                // callback is taken and cleared before it runs so it cannot run twice.
                if (duration <= 0) {
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] duration <= 0, skip duration check");
                    finished = true;
                    Runnable cb = stayVisibleCallback;
                    stayVisibleCallback = null;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] stayVisibleFinished, hasCallback = " + (cb != null));
                    if (cb != null) {
                        cb.run();
                    }
                    stop("duration <= 0");
                } else {
                    startDurationTask();
                }
            }

        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] performCheck, Exception = ", e));
        }
    }

    /**
     * 开启持续时间任务
     */
    public final void startDurationTask() {
        if (finished || durationTask != null) return;

        durationTask = this::onDurationElapsed;

        // postDelayed queues the task on the view's UI thread, so onDurationElapsed runs there.
        view.postDelayed(durationTask, duration);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] startDurationTask, duration = " + duration);
    }

    public final void cancelDurationTask(String reason) {
        if (durationTask != null) {
            view.removeCallbacks(durationTask);
            durationTask = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] cancelDurationTask, reason = ".concat(reason));
        }
    }

    /**
     * 可见性检测
     */
    public final boolean isViewVisible() {
        try {
            if (view == null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible = false, reason = view is null");
                return false;
            }
            if (!view.isShown()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible = false, reason = not shown");
                return false;
            }
            if (!view.isAttachedToWindow()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible = false, reason = not attached");
                return false;
            }
            if (minVisibleRate <= 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible - area check disabled, return true");
                return true;
            }

            // Example: a 200x100 view (20000 px) with a 200x60 visible rect (12000 px) gives a
            // rate of 0.6, which passes a threshold of 0.5.
            Rect rect = new Rect();
            if (view.getGlobalVisibleRect(rect)) {
                // Long math keeps the product from overflowing int; a zero area, or
                // getGlobalVisibleRect returning false, falls through to false.
                long totalArea = (long) view.getWidth() * view.getHeight();
                if (totalArea > 0) {
                    long visibleArea = (long) rect.width() * rect.height();
                    double rate = visibleArea * 1.0 / totalArea;
                    boolean isVisible = rate >= minVisibleRate;
                    VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible, visibleRate = " + rate + "   isVisible = " + isVisible);
                    return isVisible;
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [ViewVisibilityTracker] isViewVisible, Exception = ", e));
        }
        return false;
    }

    public final void onDurationElapsed() {
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] duration task executed");
        durationTask = null;
        if (finished) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] duration task skipped, already finished");
            return;
        }
        // Visibility is checked again when the timer fires; if it was lost, the timer is just
        // dropped and the next visible pre-draw check posts a new full-length one.
        if (view.isAttachedToWindow() && isViewVisible()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] duration task completed");
            finished = true;
            Runnable cb = stayVisibleCallback;
            stayVisibleCallback = null;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] stayVisibleFinished, hasCallback = " + (cb != null));

            if (cb != null) {
                cb.run();
            }
            stop("duration completed");
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] duration task skipped, not visible");
        }
    }
}

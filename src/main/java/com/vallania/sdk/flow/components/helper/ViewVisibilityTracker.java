/*
 * Watches a view and calls its callback once, the first time the share of the view's area visible
 * on screen reaches minVisibleRate. start registers an attach listener and, if the view is already
 * attached, a pre-draw listener; each pre-draw pass runs performCheck, which measures the visible
 * rectangle against the full size. The first passing check sets triggered, calls stop to remove
 * both listeners, then notifies the callback. triggered is never cleared, so later start,
 * bindPreDraw and performCheck calls return at once. A rate of zero or below skips measuring and
 * reports visible straight from start.
 */
package com.vallania.sdk.flow.components.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class ViewVisibilityTracker {

 
    public final View view;
    public final double minVisibleRate;
    public final VisibilityCallback listener;

    /**
     * Set once and never reset, so the callback fires at most once per tracker.
     */
    public boolean triggered = false;

    @Nullable
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    @Nullable
    public AttachStateListener2 attachListener;

    /**
     * Both listeners are built here, so start and stop add and remove the same instances.
     */
    public ViewVisibilityTracker(@NonNull View view, double minVisibleRate, VisibilityCallback listener) {
        this.view = view;
        this.minVisibleRate = minVisibleRate;
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] minVisibleRate = " + minVisibleRate);
        this.listener = listener;
        initListeners();
    }

 
    public final void start() {
        try {
            if (triggered) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] start - has triggered visible, return");
                return;
            }
            if (minVisibleRate <= 0.0) {
                // No visibility threshold: report visible immediately
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] start - minVisibleRate <= 0, skip visibility check");
                triggered = true;
                VisibilityCallback l = listener;
                if (l != null) {
                    l.onVisible();
                }
                return;
            }

            // A view not yet attached gets only the attach listener here; the pre-draw listener is
            // bound now only when the view is already attached.
            view.addOnAttachStateChangeListener(attachListener);
            if (view.isAttachedToWindow()) {
                bindPreDraw();
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] start");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] start, Exception = ", e));
        }
    }

 
    /**
     * Also called by performCheck after a trigger; removing a listener that is not registered does
     * nothing in the Android view APIs, so repeated calls are fine.
     */
    public final void stop() {
        try {
            unbindPreDraw();
            view.removeOnAttachStateChangeListener(attachListener);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] stop");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] stop, Exception = ", e));
        }
    }

    public final void initListeners() {
        // Returning true lets the draw go ahead; the listener only observes.
        preDrawListener = () -> {
            performCheck();
            return true;
        };
        attachListener = new AttachStateListener2(this);
    }

    public final void bindPreDraw() {
        try {
            if (triggered) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] bindPreDraw - has triggered visible, return");
                return;
            }
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener); // Remove first to avoid duplicates
                observer.addOnPreDrawListener(preDrawListener);
            }
           // Checks once at once, so a view that is already visible enough triggers without
           // waiting for the next draw pass.
           performCheck();
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] bindPreDraw");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] bindPreDraw, Exception = ", e));
        }
    }

    /**
     * Only the pre-draw listener comes off here; the attach listener stays until stop.
     */
    public final void unbindPreDraw() {
        try {
            ViewTreeObserver observer = view.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] unbindPreDraw");
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] unbindPreDraw, Exception = ", e));
        }
    }

    public final void performCheck() {
        try {
            if (triggered) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] performCheck - has triggered visible, return");
                return;
            }
            if (isViewVisible()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] performCheck - ViewVisible, finished");
                // triggered is set and the listeners removed before the callback runs, so a
                // callback that restarts or re-enters the tracker finds it already finished.
                triggered = true;
                stop();
                VisibilityCallback l = listener;
                if (l != null) l.onVisible();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] performCheck, Exception = ", e));
        }
    }


    /**
     * Returns false for a hidden, detached or fully clipped view, for a view with no area, and on
     * any exception.
     */
    public final boolean isViewVisible() {
        try {
            if (view == null) {
                return false;
            }
            if (!view.isShown()) {
                return false;
            }
            if (!view.isAttachedToWindow()) {
                return false;
            }
            Rect rect = new Rect();
            boolean isVisibleGlobally = view.getGlobalVisibleRect(rect);
            if (!isVisibleGlobally) {
                return false;
            }
            // Calculate visible ratio with defensive checks
            long visibleWidth = rect.width();
            long visibleHeight = rect.height();
            // Width and height are held as long before multiplying, so large sizes cannot overflow
            // int.
            long visibleArea = visibleWidth * visibleHeight;
            long totalArea = (long) view.getWidth() * view.getHeight();
            
            // Guard against edge case where totalArea might be 0 despite getGlobalVisibleRect returning true
            if (totalArea <= 0) {
                return false;
            }

            // Example: a 200 by 100 view with a visible rect of 200 by 50 gives 10000 / 20000 =
            // 0.5, which passes when minVisibleRate is 0.5 and fails at 0.6.
            double visibleRate = visibleArea * 1.0 / totalArea;
            boolean isVisible = visibleRate >= minVisibleRate;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible, visibleRate = " + visibleRate + "   isVisible = " + isVisible);
            return isVisible;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [ViewVisibilityTracker] isViewVisible, Exception = ", e));
        }
        return false;
    }
}

/*
 * Watches one view and calls its VisibilityCallback once, the first time the share of the view's
 * area visible on screen reaches minVisibleRate. start registers an attach-state listener, which
 * binds the pre-draw check while the view is in a window and unbinds it when the view leaves. Each
 * pre-draw pass runs performCheck, which measures through isViewVisible. On the first qualifying
 * check hasTriggeredVisible latches, stop removes both listeners, and the callback runs; after
 * that, start, bindPreDraw and performCheck all return early.
 */
package com.vallania.sdk.flow.components.helper;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class ViewVisibilityTracker2 {

    // check status
    public boolean hasTriggeredVisible = false;
    public final View view;
    /**
     * Compared against visible area divided by total area; a value of 0 or less fires the callback
     * in start without measuring.
     */
    public final double minVisibleRate;
    /**
     * May be null; it is checked before each call.
     */
    public final VisibilityCallback listener;
    public ViewTreeObserver.OnPreDrawListener preDrawListener;
    public AttachStateListener attachStateListener;

    public ViewVisibilityTracker2(View adView,
                                  double minVisibleRate,
                                  VisibilityCallback listener){
        this.view = adView;

        this.minVisibleRate = minVisibleRate;
        VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] minVisibleRate = " + minVisibleRate);
        this.listener = listener;
        // Builds both listeners before any start call, so bind, unbind and stop always add and
        // remove the same instances.
        initListeners();
    }

    // start to visibility check
    public void start() {
        try {
            if (hasTriggeredVisible) {
                VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] start - has triggered visible, return");
                return;
            }

            // 0% visible, don't need to check visibility
            if (minVisibleRate <= 0) {
                VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] start - minVisibleRate <= 0, skip visibility check");
                hasTriggeredVisible = true;
                if (listener != null) {
                    listener.onViewVisible();
                }
                return;
            }

            view.addOnAttachStateChangeListener(attachStateListener);
            // The attach listener reacts only to later attach events, so a view already in a
            // window is bound here directly.
            if (view.isAttachedToWindow()) {
                bindPreDraw();
            }

            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] start");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] start, Exception = ", e));
        }
    }

    // stop visibility check
    public void stop() {
        try {
            unbindPreDraw();
            view.removeOnAttachStateChangeListener(attachStateListener);
            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] stop");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] stop, Exception = ", e));
        }
    }

    public void initListeners() {
        // 预绘制监听，每次绘制前检查
        preDrawListener = () -> {
            performCheck();
            return true;
        };
        attachStateListener = new AttachStateListener(this);
    }

    public void bindPreDraw() {
        try {
            if (hasTriggeredVisible) {
                VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] bindPreDraw - has triggered visible, return");
                return;
            }

            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // Removing before adding keeps a single registration when bindPreDraw runs more
                // than once, for example after repeated start calls.
                viewTreeObserver.removeOnPreDrawListener(preDrawListener);
                viewTreeObserver.addOnPreDrawListener(preDrawListener);
            }

            // 初始检查
            performCheck();
            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] bindPreDraw");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] bindPreDraw, Exception = ", e));
        }
    }

    public void unbindPreDraw() {
        try {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnPreDrawListener(preDrawListener);
            }
            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] unbindPreDraw");
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] unbindPreDraw, Exception = ", e));
        }
    }

    // 检查view是否在屏幕内出现
    public void performCheck() {
        try {
            if (hasTriggeredVisible) {
                VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] performCheck - has triggered visible, return");
                return;
            }

            if (!isViewVisible()) {
                return;
            }

            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] performCheck - ViewVisible, finished");
            // The latch is set before stop and the callback, so any later check returns early.
            hasTriggeredVisible = true;
            // 停止checkVisible
            stop();
            if (listener != null) {
                listener.onViewVisible();
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] performCheck, Exception = ", e));
        }
    }

    public boolean isViewVisible() {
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
            // getGlobalVisibleRect returns false when no part of the view is on screen.
            if (!view.getGlobalVisibleRect(rect)) {
                return false;
            }

            // Multiplying as long keeps large dimensions from overflowing int. Example: a 200x100
            // view clipped to 200x50 on screen gives 10000 / 20000 = 0.5, which passes a
            // minVisibleRate of 0.5.
            long visibleArea = (long) rect.width() * rect.height();
            long totalArea = (long) view.getWidth() * view.getHeight();
            // A view that is not laid out yet has zero area; returning false avoids dividing by
            // zero and leaves the decision to a later draw pass.
            if (totalArea <= 0) {
                return false;
            }

            double visibleRate = visibleArea * 1.0 / totalArea;
            boolean isVisible = visibleRate >= minVisibleRate;
            VallaniaLog.log(CUSTOM, "    >> [ViewVisibilityTracker] isViewVisible, visibleRate = " + visibleRate + "   isVisible = " + isVisible);
            return isVisible;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM, BannerLogFormatter.format("    >> [ViewVisibilityTracker] isViewVisible, Exception = ", e));
            return false;
        }
    }
}

/*
 * FrameLayout that reports once when it is sufficiently on screen. Attaching installs a
 * VisibilityPreDrawListener, which on each pre-draw asks isViewVisible and, on the first success,
 * sets visibleCallbackFired, calls the callback and removes itself through stopVisibilityTracking;
 * detaching also removes it. A view counts as visible when it is shown, attached and, if the
 * configured visibleRatio is positive, has at least that fraction of its area on screen. It also
 * holds a tag object that destroy consumes.
 */
package com.vallania.sdk.flow.components.banner;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.config.AdSettingsProvider;
import com.vallania.sdk.flow.components.BannerBaseComponent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

/**
 * A custom {@link FrameLayout} designed to track the view visibility once it becomes attached to the window.
 * The class uses a {@link VisibilityPreDrawListener} to check visibility and calls the {@link VisibilityCallback} once the view is considered visible.
 */
public final class VisibilityTrackingView extends FrameLayout {

    /**
     * May be null; the listener checks for that before calling it.
     */
    public VisibilityCallback visibilityCallback;
    /**
     * Set by the listener just before the callback; once true, any listener that is still
     * installed only logs and lets drawing go on.
     */
    public boolean visibleCallbackFired = false;
    /**
     * Non-null exactly while a listener is registered through startVisibilityTracking; it guards
     * against registering twice.
     */
    public VisibilityPreDrawListener preDrawListener;

    public VisibilityTrackingView(Context context) {
        super(context);
    }

    public void setOnBecameVisibleListener(VisibilityCallback callback) {
        this.visibilityCallback = callback;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        //开始检测是否展示了
        startVisibilityTracking();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] onAttachedToWindow - started tracking");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //当view从window中分离开时，停止可见性检测
        stopVisibilityTracking();
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] onDetachedFromWindow - stopped tracking");
    }

    /**
     * Cleared by destroy before use, so the hand-off below happens at most once per assigned tag.
     */
    public Object tag = null;

    public void setDravivanTag(Object tag) {
        this.tag = tag;
    }

    public Object getDravivanTag() {
        return tag;
    }

    public void destroy(String from) {
        Object tag = getDravivanTag();
        setDravivanTag(null);
        // A BannerBaseComponent tag has its child views removed and loadContent called with the
        // caller's reason; any other tag, including null from a second destroy, only tracks
        // banner_destroy with that reason.
        if (tag instanceof BannerBaseComponent) {
            removeAllViews();
            BannerBaseComponent adController = (BannerBaseComponent) tag;
            adController.loadContent(from);
        } else {
            try {
                TrackManager.getInstance().track(new TrackEventData(null, "banner_destroy").addExtra("destroy_from", from));
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [BannerTrackerHelper] trackDestroy Failed: ", e));
            }
        }
    }


    /**
     * 开始检测view 是否可见
     */
    private void startVisibilityTracking() {
        try {
            // A second attach without a detach keeps the existing listener instead of stacking
            // another one.
            if (preDrawListener != null) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] startVisibilityTracking - checking in progress");
                return;
            }
            ViewTreeObserver viewTreeObserver = getViewTreeObserver();
            // With a dead observer, no listener is installed and nothing retries until the next
            // attach.
            if (!viewTreeObserver.isAlive()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] startVisibilityTracking - observer is not alive, return");
                return;
            }
            this.preDrawListener = new VisibilityPreDrawListener(this);
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] startVisibilityTracking - start checking");
            viewTreeObserver.addOnPreDrawListener(preDrawListener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VisibilityTrackingView] stopVisibilityTracking, exception = ", e));
        }
    }

    // ========== 清理资源 ==========

    public void stopVisibilityTracking() {
        try {
            if (preDrawListener != null) {
                ViewTreeObserver observer = getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
                // Cleared even when the observer is no longer alive, so the next attach can
                // register a fresh listener on the new observer.
                preDrawListener = null;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VisibilityTrackingView] stopVisibilityTracking, exception = ", e));
        }
    }


    public boolean isViewVisible() {
        try {
            if (!isShown()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] isViewVisible - view is not shown, return false");
                return false;
            }
            if (!isAttachedToWindow()) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] isViewVisible - view is not attach to window, return false");
                return false;
            }
            //获取可见rate
            double visibleRatio = AdSettingsProvider.getInstance().visibleRatio;
            // A ratio of zero or less turns the area check off, and being shown and attached is
            // enough.
            if (visibleRatio > 0) {
                float currentVisibleRatio = calculateVisibleRate();
                // With a ratio of 0.5 and half the view on screen, 0.5 >= 0.5 passes; with 0.4 on
                // screen it fails, and the listener checks again on the next pre-draw.
                return currentVisibleRatio >= visibleRatio;
            } else {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] isViewVisible - view visible check disabled, return true");
                return true;
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VisibilityTrackingView] isViewVisible, exception = ", e));
            return false;
        }
    }

    /**
     * 计算view可见比率
     */
    public float calculateVisibleRate() {
        String logPrefix = "    >> [VisibilityTrackingView] calVisibleRate, visibleRatio = ";
        try {
            Rect globalVisibleRect = new Rect();
            // A false return means no part of the view is on screen, giving 0.
            boolean isVisible = getGlobalVisibleRect(globalVisibleRect);
            if (!isVisible) {
                return 0;
            }
            int viewArea = getWidth() * getHeight();
            // Zero width or height returns 0 instead of dividing by zero.
            if (viewArea == 0) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] calVisibleRate, viewArea is 0, return 0");
                return 0;
            }
            int visibleArea = globalVisibleRect.width() * globalVisibleRect.height();
            // For example, a 200x100 view, area 20000, with a visible rectangle of 200x50, area
            // 10000, gives 0.5.
            float visiblePercentage = (float) visibleArea / viewArea;
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, logPrefix + visiblePercentage);
            return visiblePercentage;
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VisibilityTrackingView] calVisibleRate, exception = ", e));
            return 0;
        }
    }
}

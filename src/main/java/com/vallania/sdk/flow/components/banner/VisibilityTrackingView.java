/*
 * A FrameLayout that reports once when it first becomes visible enough on screen, and that
 * destroys the banner component kept in its tag. Attaching to a window registers a
 * VisibilityPreDrawListener, and each pre-draw asks isViewVisible. That check requires the view to
 * be shown, attached, and showing at least the configured visibilityThreshold fraction of its
 * area. Detaching, or the first success, removes the listener. destroyWithReason hands destruction
 * to a BannerBaseComponent tag, or else only dispatches a banner_destroy tracking event.
 */
package com.vallania.sdk.flow.components.banner;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.flow.components.BannerBaseComponent;
import com.vallania.sdk.track.TrackEventData;
import com.vallania.sdk.track.TrackManager;

public final class VisibilityTrackingView extends FrameLayout {
    public Object dravivanTag;
    public BecameVisibleListener becameVisibleListener;
    public VisibilityPreDrawListener preDrawListener;
    /**
     * Set only by the pre-draw listener; once true the callback is not fired again.
     */
    public boolean visible = false;

    public VisibilityTrackingView(Context context) {
        super(context);
    }

    public void setOnBecameVisibleListener(BecameVisibleListener listener) {
        this.becameVisibleListener = listener;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // A non-null listener means tracking is already running, so a second listener is not
            // added on a repeated attach.
            if (preDrawListener != null) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] startVisibilityTracking - checking in progress");
            } else {
                ViewTreeObserver observer = getViewTreeObserver();
                // With a dead observer, tracking does not start, and it is retried only on the
                // next attach.
                if (!observer.isAlive()) {
                    VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] startVisibilityTracking - observer is not alive, return");
                } else {
                    preDrawListener = new VisibilityPreDrawListener(this);

                    VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] startVisibilityTracking - start checking");
                    observer.addOnPreDrawListener(preDrawListener);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] stopVisibilityTracking, exception = " + e);
        }

        VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] onAttachedToWindow - started tracking");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops tracking so no visibility callback fires while the view is off the window.
        stopVisibilityTracking();

        VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] onDetachedFromWindow - stopped tracking");
    }

    public Object getDravivanTag() {
        return dravivanTag;
    }

    public void setDravivanTag(Object tag) {
        this.dravivanTag = tag;
    }

    /** destroyWithReason under the name BannerAd calls. */
    public final void destroy(String reason) { destroyWithReason(reason); }

    /**
     * 使用指定原因销毁并清理和 BannerTag 相关的资源
     * @param reason 销毁原因
     */
    public final void destroyWithReason(String reason) {
        // The tag is cleared before use, so a repeated call finds null and falls through to the
        // tracking event instead of destroying the component twice.
        Object tag = getDravivanTag();
        setDravivanTag(null);

        if (tag instanceof BannerBaseComponent) {
            // Child views are removed before the component is destroyed, and no tracking event is
            // sent on this path.
            removeAllViews();
            ((BannerBaseComponent) tag).destroyWithReason(reason);
            return;
        }

        try {
            // Reached when the tag is null or not a BannerBaseComponent; dispatch failures are
            // logged and swallowed.
            TrackManager.getInstance().dispatch(
                new TrackEventData(null,"banner_destroy")
                    .putExtraData("destroy_from", reason));
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [BannerTrackerHelper] trackDestroy Failed: " + e);
        }
    }

    /**
     * 停止可见性追踪。
     */
    public final void stopVisibilityTracking() {
        try {
            // Does nothing when not tracking, so repeated calls are harmless.
            if (preDrawListener == null) {
                return;
            }

            ViewTreeObserver observer = getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
            // Cleared even when the observer is dead, so the next attach can register a fresh
            // listener.
            preDrawListener = null;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] stopVisibilityTracking, exception = " + e);
        }
    }

    /**
     * 判断当前视图是否满足可见性条件。
     */
    public final boolean isViewVisible() {
        try {
            if (!isShown()) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] isViewVisible - view is not shown, return false");
                return false;
            }

            if (!isAttachedToWindow()) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] isViewVisible - view is not attach to window, return false");
                return false;
            }

            // Fraction of the view's area that must be on screen. For example, with a threshold of
            // 0.5 and a 200x100 view (area 20000) showing 200x60 (12000), the rate is 0.6, so the
            // check returns true.
            double visibleRatio = AdSettingManager.ViewSettings.getViewSettings().visibilityThreshold;
            // A threshold of zero or below turns off the area check, so a shown, attached view
            // counts as visible.
            if (visibleRatio <= 0.0f) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] isViewVisible - view visible check disabled, return true");
                return true;
            }

            float visibleRate = calculateVisibleRate();
            return visibleRate >= visibleRatio;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] isViewVisible, exception = " + e);
            // Any failure counts as not visible, so the callback waits for a later pre-draw.
            return false;
        }
    }

    /**
     * 计算视图当前的可见比例。
     */
    public final float calculateVisibleRate() {
        try {
            Rect visibleRect = new Rect();
            // False means no part of the view is on screen, so the rate is 0.
            if (!getGlobalVisibleRect(visibleRect)) {
                return 0.0f;
            }

            // A zero width or height would make the division meaningless, so that case returns 0
            // before dividing.
            float viewArea = getWidth() * getHeight();
            if (viewArea == 0.0f) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] calVisibleRate, viewArea is 0, return 0");
                return 0.0f;
            }

            float visibleArea = visibleRect.width() * visibleRect.height();
            float visibleRatio = visibleArea / viewArea;

            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] calVisibleRate, visibleRatio = " + visibleRatio);

            return visibleRatio;
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] calVisibleRate, exception = " + e);
        }

        return 0.0f;
    }
}

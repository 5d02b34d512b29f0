package com.vallania.sdk.flow.components.banner;

import android.view.ViewTreeObserver;

import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * An {@link android.view.ViewTreeObserver.OnPreDrawListener} that triggers a callback once
 * the {@link VisibilityTrackingView} has been drawn and is considered visible.
 * If the view is not yet visible, this pre-draw listener will keep listening until it is.
 */
public final class VisibilityPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final VisibilityTrackingView trackingView;

    public VisibilityPreDrawListener(VisibilityTrackingView invocation) {
        trackingView = invocation;
    }

    @Override
    public boolean onPreDraw() {
        try {
            //回调已触发时，不用继续进行后续的判断逻辑
            if (trackingView.visibleCallbackFired) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] handleOnPreDraw - triggered visible callback");
                return true;
            }
            //判断view的可见情况
            if (trackingView.isViewVisible()) {
                // Set before the callback, so it can never fire twice. If the callback throws, the
                // flag stays true and tracking isn't stopped.
                trackingView.visibleCallbackFired = true;
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [VisibilityTrackingView] View became visible");
                if (trackingView.visibilityCallback != null) {
                    trackingView.visibilityCallback.onBecameVisible();
                }
                // Removes this listener from the observer after the single callback.
                trackingView.stopVisibilityTracking();
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorFormatter.format("    >> [VisibilityTrackingView] handleOnPreDraw, exception = ", e));
        }
        // Always true, so the frame is drawn; returning false would cancel drawing.
        return true;
    }
}

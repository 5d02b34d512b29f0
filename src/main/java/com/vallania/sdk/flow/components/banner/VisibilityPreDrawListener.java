/*
 * Runs before each draw of a VisibilityTrackingView's tree and fires its became-visible callback
 * once, the first time the view passes isViewVisible. It then marks the view visible and removes
 * itself through stopVisibilityTracking.
 */
package com.vallania.sdk.flow.components.banner;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.view.ViewTreeObserver;

import com.vallania.sdk.base.common.logging.VallaniaLog;

/**
 * 用于检测 VisibilityTrackingView 是否变得可见的 PreDraw 监听器。
 */
public final class VisibilityPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final VisibilityTrackingView visibilityView;

    public VisibilityPreDrawListener(VisibilityTrackingView visibilityView) {
        this.visibilityView = visibilityView;
    }

    @Override
    public boolean onPreDraw() {
        try {
            // Once visible is set, later pre-draws only log; nothing here sets it back to false.
            if (visibilityView.visible) {
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] handleOnPreDraw - triggered visible callback");
            } else if (visibilityView.isViewVisible()) {
                visibilityView.visible = true;
                VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] View became visible");
                if (visibilityView.becameVisibleListener != null) {
                    visibilityView.becameVisibleListener.onBecameVisible();
                }
                // Detaches this listener after the first success, so the callback cannot fire
                // twice from it.
                visibilityView.stopVisibilityTracking();
            }
        } catch (Exception e) {
            VallaniaLog.log(CUSTOM,"    >> [VisibilityTrackingView] handleOnPreDraw, exception = " + e);
        }
        // Always true, so drawing is never cancelled, even when the check throws.
        return true;
    }
}

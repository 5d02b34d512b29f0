/*
 * Defers placing a popup until its content has a measured width, then hands the content to the
 * overlay for positioning and animation. The listener unregisters itself after that single use or
 * once the overlay is dismissed.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class PopupPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final CtaInstallPopupOverlay overlay;

    public final FrameLayout container;

    public final float clickX;

    public final float clickY;

    public PopupPreDrawListener(CtaInstallPopupOverlay ctaInstallPopupOverlay, FrameLayout frameLayout, float clickX, float clickY) {
        this.overlay = ctaInstallPopupOverlay;
        this.container = frameLayout;
        this.clickX = clickX;
        this.clickY = clickY;
    }

    @Override
    public final boolean onPreDraw() {
        // A dismissed overlay needs no placement, so the listener removes itself and stops running
        // on every frame.
        if (this.overlay.dismissed) {
            this.container.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
        // Wait until the content has been measured before positioning it
        View view = this.overlay.contentView;
        if (view == null || view.getMeasuredWidth() == 0) {
            // Stays registered and lets the frame draw; a later pass retries once measurement is
            // done.
            return true;
        }
        this.container.getViewTreeObserver().removeOnPreDrawListener(this);
        CtaInstallPopupOverlay ctaInstallPopupOverlay = this.overlay;
        ctaInstallPopupOverlay.positionAndAnimate(this.container, ctaInstallPopupOverlay.contentView, this.clickX, this.clickY);
        // Returning true never cancels the frame being drawn.
        return true;
    }
}

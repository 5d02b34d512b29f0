/*
 * Completes an overlay's exit animation by detaching it. An outside dismissal is reported only for
 * animations that finished normally and only when install was not clicked.
 */
package com.vallania.sdk.flow.components.video.popup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class PopupAnimatorListener extends AnimatorListenerAdapter {

    public final CtaInstallPopupOverlay overlay;

    public boolean cancelled;

    public PopupAnimatorListener(CtaInstallPopupOverlay ctaInstallPopupOverlay) {
        this.overlay = ctaInstallPopupOverlay;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.overlay.removeFromParent();
        PopupEventListener listener;
        // Android calls onAnimationEnd after onAnimationCancel as well, so the cancelled flag
        // stops a cancelled exit from reporting a dismissal.
        if (!this.cancelled && !this.overlay.installClicked && (listener = this.overlay.listener) != null) {
            try {
                listener.onDismissByOutside();
            } catch (Throwable th) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    LogFormatter.format("    >> [CtaInstallPopupOverlay] notify onDismissByOutside Failed: ", th));
            }
        }
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.cancelled = true;
        this.overlay.removeFromParent();
    }
}

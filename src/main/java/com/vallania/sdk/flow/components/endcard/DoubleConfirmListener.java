/*
 * Relays the CTA popup's two outcomes to the controller: a confirming click is tracked and then
 * runs the given action, which may be null, and an outside dismiss is tracked with how long the
 * popup stayed open.
 */
package com.vallania.sdk.flow.components.endcard;

import com.vallania.sdk.flow.components.video.popup.PopupEventListener;

public final class DoubleConfirmListener implements PopupEventListener {

    public final EndCardCtaPopupController controller;
    public final Runnable onConfirm;

    public DoubleConfirmListener(EndCardCtaPopupController controller, Runnable onConfirm) {
        this.controller = controller;
        this.onConfirm = onConfirm;
    }

    @Override
    public final void onDoubleConfirm(float x, float y) {
        this.controller.trackDoubleConfirm("double_confirm_click", false);
        if (this.onConfirm != null) {
            this.onConfirm.run();
        }

    }

    @Override
    public final void onDismissByOutside() {
        this.controller.trackDoubleConfirm("double_confirm_dismiss", true);
    }
}

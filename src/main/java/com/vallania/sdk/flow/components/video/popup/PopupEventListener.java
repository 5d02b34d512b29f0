/*
 * Callbacks for a popup's confirmation click and its outside dismissal.
 */
package com.vallania.sdk.flow.components.video.popup;

public interface PopupEventListener {
    void onDoubleConfirm(float clickX, float clickY);

    void onDismissByOutside();
}

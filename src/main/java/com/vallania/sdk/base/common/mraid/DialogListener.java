package com.vallania.sdk.base.common.mraid;

/**
 * Listener of the internal browser (MraidDialog).
 */
public interface DialogListener {

    /** The user asked to open the page outside the app. */
    void onUrlReady(MraidDialog dialog, String url);

    /** The browser was closed. */
    void onClose();

    default void onDismissed() {
        onClose();
    }
}

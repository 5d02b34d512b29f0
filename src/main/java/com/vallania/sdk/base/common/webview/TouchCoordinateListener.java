package com.vallania.sdk.base.common.webview;

/**
 * Told where on the screen the user touched an ad's web view.
 */
public interface TouchCoordinateListener {
    void onTouchAt(float rawX, float rawY);
}

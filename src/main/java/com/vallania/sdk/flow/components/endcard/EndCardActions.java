/*
 * End-card callbacks: replay, touch down and up with coordinates, and shown; close, volume, pause
 * and resume default to doing nothing.
 */
package com.vallania.sdk.flow.components.endcard;

public interface EndCardActions {
    void onReplay();
    void onTouchUp(float x, float y);
    void onTouchDown(float x, float y);
    void onEndCardShown();

    default void onClose() {
    }

    default void onVolumeChanged(int newVolume) {
    }

    default void onPause() {
    }

    default void onResume() {
    }
}

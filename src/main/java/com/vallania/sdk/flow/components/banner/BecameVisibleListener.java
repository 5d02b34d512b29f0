package com.vallania.sdk.flow.components.banner;

/** Told when a VisibilityTrackingView first becomes visible on screen. */
public interface BecameVisibleListener {
    void onBecameVisible();
}

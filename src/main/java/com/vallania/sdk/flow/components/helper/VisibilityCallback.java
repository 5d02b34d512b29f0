package com.vallania.sdk.flow.components.helper;

/** Told once a tracked view becomes visible enough (ViewVisibilityTracker; 2.0.5 calls it onViewVisible). */
public interface VisibilityCallback {
    void onVisible();

    default void onViewVisible() { onVisible(); }
}

package com.vallania.sdk.flow.components.banner;

import android.widget.FrameLayout;

import com.vallania.sdk.flow.components.IAdContainer;

/**
 * Interface for Banner-specific UI container behaviors.
 */
public interface BannerHost extends IAdContainer {
    FrameLayout getContentLayout();

    /**
     * Check if this container supports fallback to static image
     */
    default boolean isFallbackEnabled() {
        // By default there is no fallback, and showFallbackImage does nothing. A container has to
        // override both to offer the static image.
        return false;
    }

    default void showFallbackImage() {
    }
}

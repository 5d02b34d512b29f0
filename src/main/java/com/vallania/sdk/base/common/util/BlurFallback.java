package com.vallania.sdk.base.common.util;

/** Told when a blur background cannot be loaded, so the caller can fall back. */
public interface BlurFallback {
    void onFallback();

    /** The name the download listener uses. */
    default void onFailed() {
        onFallback();
    }
}

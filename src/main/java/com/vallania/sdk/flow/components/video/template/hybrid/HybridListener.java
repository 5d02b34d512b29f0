package com.vallania.sdk.flow.components.video.template.hybrid;

/**
 * Told by HybridPageLoader when the hybrid page starts loading (start the readiness timeout) or
 * has nothing to load (fall back at once). Implementations name these for their owner: the end
 * card layer (onPageStart, onPageEmpty) or the video template (startTimer, onHtmlEmpty).
 */
public interface HybridListener {
    default void onPageStart() {
    }

    default void onPageEmpty() {
    }

    default void startTimer() {
    }

    default void onHtmlEmpty() {
    }

    default void onStart() {
        onPageStart();
        startTimer();
    }

    default void onError() {
        onPageEmpty();
        onHtmlEmpty();
    }
}

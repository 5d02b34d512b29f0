package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's ProgressiveMediaExtractor, here only for its Factory.
 */
public interface ProgressiveMediaExtractor {
    /**
     * Stand-in for ProgressiveMediaExtractor.Factory: makes an extractor adapter
     * (BundledExtractorsAdapter) for a player id.
     */
    interface Factory {
        Object createProgressiveMediaExtractor(Object playerId);
    }
}

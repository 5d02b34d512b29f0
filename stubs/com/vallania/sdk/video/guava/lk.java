package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's ProgressiveMediaExtractor.Factory (lk): makes an extractor adapter
 * (v3) for a player id.
 */
public interface lk {
    Object a(Object playerId);
}

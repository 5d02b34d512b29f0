package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's BundledExtractorsAdapter (v3): keeps the extractors factory.
 */
public final class v3 {
    public final ExtractorsFactory a;

    public v3(ExtractorsFactory extractorsFactory) {
        this.a = extractorsFactory;
    }
}

package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's BundledExtractorsAdapter: keeps the extractors factory.
 */
public final class BundledExtractorsAdapter {
    public final ExtractorsFactory extractorsFactory;

    public BundledExtractorsAdapter(ExtractorsFactory extractorsFactory) {
        this.extractorsFactory = extractorsFactory;
    }
}

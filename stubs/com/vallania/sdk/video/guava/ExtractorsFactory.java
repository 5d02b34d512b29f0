package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's ExtractorsFactory: hands out the container extractors to try.
 */
public interface ExtractorsFactory {
    Extractor[] createExtractors();
}

package com.vallania.sdk.video.guava;

/**
 * Stand-in for ExoPlayer's DefaultExtractorsFactory.
 */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors() {
        return new Extractor[]{new Mp4Extractor(), new MatroskaExtractor(), new Mp3Extractor(), new FragmentedMp4Extractor(), new AdtsExtractor(), new TsExtractor()};
    }
}

package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.exo.g1;

/**
 * Stand-in for ExoPlayer's ProgressiveMediaSource (tk): the media item to play, with the
 * factories it was built with. The stand-in player reads the item's uri from it.
 */
public final class tk implements f3 {
    public final g1 mediaItem;
    public final c6 dataSourceFactory;
    public final lk extractorFactory;
    public final o9 drmSessionManager;
    public final g8 extractorsFactory;

    public tk(g1 mediaItem, c6 dataSourceFactory, lk extractorFactory, o9 drmSessionManager, g8 extractorsFactory) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorFactory = extractorFactory;
        this.drmSessionManager = drmSessionManager;
        this.extractorsFactory = extractorsFactory;
    }
}

package com.vallania.sdk.video.guava;

import com.vallania.sdk.video.exo.MediaItem;

/**
 * Stand-in for ExoPlayer's ProgressiveMediaSource: the media item to play, with the
 * factories it was built with. The stand-in player reads the item's uri from it.
 */
public final class ProgressiveMediaSource implements MediaSource {
    public final MediaItem mediaItem;
    public final DataSource.Factory dataSourceFactory;
    public final ProgressiveMediaExtractor.Factory extractorFactory;
    public final DrmSessionManager drmSessionManager;
    public final DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy;

    public ProgressiveMediaSource(MediaItem mediaItem, DataSource.Factory dataSourceFactory, ProgressiveMediaExtractor.Factory extractorFactory, DrmSessionManager drmSessionManager, DefaultLoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        this.mediaItem = mediaItem;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorFactory = extractorFactory;
        this.drmSessionManager = drmSessionManager;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    }
}

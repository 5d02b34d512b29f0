package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.MediaSource;

/**
 * Stand-in for ExoPlayer's MediaSourceList.MediaSourceHolder: the masking source around the
 * media source, and the holder's uid.
 */
public final class MediaSourceHolder {
    /** Stand-in for MaskingMediaSource: the wrapped source and its (one-window) timeline. */
    public static final class MaskingMediaSource {
        public final MediaSource source;
        public final Timeline timeline;

        MaskingMediaSource(MediaSource source, Object uid) {
            this.source = source;
            this.timeline = Timeline.single(uid);
        }
    }

    public final MaskingMediaSource mediaSource;
    public final Object uid;

    public MediaSourceHolder(MediaSource mediaSource, boolean useLazyPreparation) {
        this.uid = new Object();
        this.mediaSource = new MaskingMediaSource(mediaSource, uid);
    }
}

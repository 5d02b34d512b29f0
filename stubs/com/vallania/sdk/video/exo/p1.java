package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.f3;

/**
 * Stand-in for ExoPlayer's MediaSourceList.MediaSourceHolder (p1): a the masking source around
 * the media source, whose timeline is {@code o}; b the holder's uid.
 */
public final class p1 {
    /** Stand-in for MaskingMediaSource: the wrapped source and its (one-window) timeline. */
    public static final class MaskingSource {
        public final f3 source;
        public final s2 o;

        MaskingSource(f3 source, Object uid) {
            this.source = source;
            this.o = s2.single(uid);
        }
    }

    public final MaskingSource a;
    public final Object b;

    public p1(f3 mediaSource, boolean useLazyPreparation) {
        this.b = new Object();
        this.a = new MaskingSource(mediaSource, b);
    }
}

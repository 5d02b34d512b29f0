package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's PlaybackInfo (u1): a timeline, the playing period's id, the playback
 * state (e), playWhenReady (l) and the position in microseconds (r). a(int) copies it with
 * another playback state.
 */
public final class u1 {
    /** Stand-in for ExoPlayer's MediaPeriodId: {@code a} is the period uid. */
    public static final class MediaPeriodId {
        public final Object a;

        public MediaPeriodId(Object periodUid) {
            this.a = periodUid;
        }
    }

    public final s2 a;
    public final MediaPeriodId b;
    public final int e;
    public boolean l;
    public long r;

    public u1(s2 timeline, MediaPeriodId periodId, int playbackState, boolean playWhenReady, long positionUs) {
        this.a = timeline;
        this.b = periodId;
        this.e = playbackState;
        this.l = playWhenReady;
        this.r = positionUs;
    }

    public u1 a(int playbackState) {
        return new u1(a, b, playbackState, l, r);
    }
}

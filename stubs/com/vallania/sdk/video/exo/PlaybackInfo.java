package com.vallania.sdk.video.exo;

/**
 * Stand-in for ExoPlayer's PlaybackInfo: a timeline, the playing period's id, the playback
 * state, playWhenReady and the position in microseconds.
 */
public final class PlaybackInfo {
    /** Stand-in for ExoPlayer's MediaPeriodId. */
    public static final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    public final Timeline timeline;
    public final MediaPeriodId periodId;
    public final int playbackState;
    public boolean playWhenReady;
    public long positionUs;

    public PlaybackInfo(Timeline timeline, MediaPeriodId periodId, int playbackState, boolean playWhenReady, long positionUs) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        this.positionUs = positionUs;
    }

    public PlaybackInfo copyWithPlaybackState(int playbackState) {
        return new PlaybackInfo(timeline, periodId, playbackState, playWhenReady, positionUs);
    }
}

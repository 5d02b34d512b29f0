package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.ps;
import com.vallania.sdk.video.guava.th;
import com.vallania.sdk.video.guava.z5;

import java.util.List;

/**
 * Stand-in for ExoPlayer's Player.Listener (z1): every callback has an empty default, as in
 * ExoPlayer. The stand-in player (PlayerImpl) calls the ones it has events for.
 */
public interface z1 {
    default void onEvents(b2 player, y1 events) {
    }

    default void onMediaItemTransition(g1 mediaItem, int reason) {
    }

    default void onMediaMetadataChanged(i1 mediaMetadata) {
    }

    default void onPlaybackParametersChanged(v1 playbackParameters) {
    }

    default void onPlayerError(t1 error) {
    }

    default void onPlayerErrorChanged(t1 error) {
    }

    default void onTracksChanged(u2 tracks) {
    }

    @Deprecated
    default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    }

    default void onPlaybackStateChanged(int playbackState) {
    }

    default void onIsPlayingChanged(boolean isPlaying) {
    }

    default void onRenderedFirstFrame() {
    }

    default void onPositionDiscontinuity(a2 oldPosition, a2 newPosition, int reason) {
    }

    @Deprecated
    default void onPositionDiscontinuity(int reason) {
    }

    default void onTimelineChanged(s2 timeline, int reason) {
    }

    default void onVideoSizeChanged(ps videoSize) {
    }

    default void onAvailableCommandsChanged(x1 availableCommands) {
    }

    default void onIsLoadingChanged(boolean isLoading) {
    }

    @Deprecated
    default void onLoadingChanged(boolean isLoading) {
    }

    default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
    }

    default void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
    }

    @Deprecated
    default void onCues(List cues) {
    }

    default void onCues(z5 cueGroup) {
    }

    default void onMetadata(th metadata) {
    }

    default void onVolumeChanged(float volume) {
    }

    default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
    }

    default void onSurfaceSizeChanged(int width, int height) {
    }
}

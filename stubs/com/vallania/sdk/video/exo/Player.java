package com.vallania.sdk.video.exo;

import com.vallania.sdk.video.guava.CueGroup;
import com.vallania.sdk.video.guava.Metadata;
import com.vallania.sdk.video.guava.VideoSize;

import java.util.List;

/**
 * Stand-in for ExoPlayer's Player interface, implemented by the stand-in SimpleExoPlayer, with the
 * nested types the SDK names.
 */
public interface Player {
    /** Stand-in for Player.Commands; the stand-in reports no command changes. */
    final class Commands {
    }

    /** Stand-in for Player.Events; the stand-in sends no onEvents. */
    final class Events {
    }

    /** Stand-in for Player.PositionInfo; the stand-in reports no discontinuities. */
    final class PositionInfo {
    }

    /**
     * Stand-in for Player.Listener: every callback has an empty default, as in ExoPlayer. The
     * stand-in player (ExoPlayerImpl) calls the ones it has events for.
     */
    interface Listener {
        default void onEvents(Player player, Events events) {
        }

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {
        }

        default void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onPlayerError(PlaybackException error) {
        }

        default void onPlayerErrorChanged(PlaybackException error) {
        }

        default void onTracksChanged(Tracks tracks) {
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

        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition, int reason) {
        }

        @Deprecated
        default void onPositionDiscontinuity(int reason) {
        }

        default void onTimelineChanged(Timeline timeline, int reason) {
        }

        default void onVideoSizeChanged(VideoSize videoSize) {
        }

        default void onAvailableCommandsChanged(Commands availableCommands) {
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

        default void onCues(CueGroup cueGroup) {
        }

        default void onMetadata(Metadata metadata) {
        }

        default void onVolumeChanged(float volume) {
        }

        default void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
        }

        default void onSurfaceSizeChanged(int width, int height) {
        }
    }
}

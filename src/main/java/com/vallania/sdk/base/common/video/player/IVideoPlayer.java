package com.vallania.sdk.base.common.video.player;

import android.view.View;

// video player (iPlayer) interface
public interface IVideoPlayer {

    // player prepare
    void prepare(String url, View showView);

    // play()
    void start();

    // pause()
    void pause();

    // release
    void release();

    // control volume.
    void setVolume(float v);

    // control progress
    void seekTo(long position);

    // get current position
    long getCurrentPosition();

    // get current duration
    long getDuration();

    // is playing now?
    boolean isPlaying();

    // set State listener
    default void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {}
    // set error listener
    default void setOnErrorListener(OnErrorListener listener) {}
    // set progress listener
    default void setOnProgressListener(OnProgressListener listener) {}
    // set First Frame listener
    default void setOnFirstFrameListener (OnFirstFrameListener listener) {}
    // set buffering update listener
    default void setOnBufferingListener(OnBufferingListener listener) {}
    // set video size changed listener
    default void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {}

    // State change listener
    interface OnPlayerStateChangeListener {
        /**
         * Called on each PlayState change. AbstractVideoView routes STARTED, PAUSED, COMPLETED,
         * BUFFERING and RELEASE to the presenter.
         */
        void onStateChanged(IVideoPlayer player, PlayState playState);
    }

    // progress listener
    interface OnProgressListener {
        /**
         * Position and duration are in milliseconds. AbstractVideoView ignores calls whose
         * duration is zero or negative.
         */
        void onProgressChanged(IVideoPlayer player, long currentPositionMs, long durationMs);
    }

    // first frame listener
    interface OnFirstFrameListener {
        void onFirstFrame(IVideoPlayer player);
    }

    // buffering update listener
    interface OnBufferingListener {
        /**
         * The int is passed through unnamed, and AbstractVideoView takes no action on it.
         */
        void onBufferingUpdated(IVideoPlayer player, int i);
    }

    // error listener
    interface OnErrorListener {
         /**
          * AbstractVideoView always returns true after forwarding the error and marking playback
          * completed.
          */
         boolean onError(IVideoPlayer player, int what, int extra, String msg);
    }

    // video size changed listener
    interface OnVideoSizeChangedListener {
        /**
         * Width or height may be 0. VideoSizeAdjuster leaves the layout unchanged until both are
         * non-zero.
         */
        void onVideoSizeChanged(IVideoPlayer player, int width, int height);
    }

}

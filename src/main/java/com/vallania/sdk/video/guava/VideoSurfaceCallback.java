/*
 * Ties a SurfaceView's surface lifecycle to the wrapped player. When the surface is created it
 * attaches the view, starts playback and unregisters itself; when the surface is destroyed it
 * clears the player's video output.
 */
package com.vallania.sdk.video.guava;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.SdkLogEvent;
import com.vallania.sdk.video.exo.ExoPlayerImpl;
import com.vallania.sdk.video.exo.SimpleExoPlayer;
import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * Attaches the player to a SurfaceView once its surface is created and detaches it when the surface is destroyed.
 */
public final class VideoSurfaceCallback implements SurfaceHolder.Callback {

    /**
     * Its player field may be null, and both callbacks then leave playback alone.
     */
    public final VideoPlayerImpl player;
    public final SurfaceView surfaceView;

    public VideoSurfaceCallback(VideoPlayerImpl player, SurfaceView surfaceView) {
        this.player = player;
        this.surfaceView = surfaceView;
    }

    /**
     * Removes itself after the first creation, so a surface created later is not attached again by
     * this callback. Any exception is logged rather than thrown.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            VallaniaLog.log(SdkLogEvent.CUSTOM, "replayWithSurfaceView, surfaceCreated");

            if (player.player != null) {
                player.player.setVideoSurfaceView(surfaceView);
                player.player.setPlayWhenReady(true);
            }
            holder.removeCallback(this);
        } catch (Exception e) {
            VallaniaLog.log(SdkLogEvent.CUSTOM, "surfaceCreated, e = " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Waits for the player's constructor to finish, then removes the surface callbacks, sets a
     * null video output and reports a 0x0 size so that listeners see the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VallaniaLog.log(SdkLogEvent.CUSTOM, "replayWithSurfaceView, surfaceCreated");

        if (player.player != null) {
            SimpleExoPlayer simplePlayer = player.player;
            simplePlayer.constructorFinished.block();
            ExoPlayerImpl impl = simplePlayer.player;
            impl.verifyApplicationThread();
            impl.removeSurfaceCallbacks();
            impl.setVideoOutputInternal((Surface) null);
            impl.maybeNotifySurfaceSizeChanged(0, 0);
        }
    }
}

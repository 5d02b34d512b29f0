/*
 * Ties a TextureView's surface texture lifecycle to the wrapped player. When the texture becomes
 * available it attaches the view and starts playback, and when the texture is destroyed it clears
 * the player's video output.
 */
package com.vallania.sdk.video.guava;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.logging.VallaniaLog.SdkLogEvent;
import com.vallania.sdk.video.exo.ExoPlayerImpl;
import com.vallania.sdk.video.exo.SimpleExoPlayer;
import com.vallania.sdk.video.player.VideoPlayerImpl;

/**
 * Attaches the player to a TextureView once its surface is available and detaches it when the surface goes away.
 */
public final class VideoTextureListener implements TextureView.SurfaceTextureListener {

    public final VideoPlayerImpl player;
    public final TextureView textureView;

    public VideoTextureListener(VideoPlayerImpl player, TextureView textureView) {
        this.player = player;
        this.textureView = textureView;
    }

    /**
     * Does nothing if the wrapped player is null, and exceptions from attaching are logged, not
     * thrown. Unlike the SurfaceView callback, this listener does not unregister itself.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        try {
            VallaniaLog.log(SdkLogEvent.CUSTOM, "replayWithTextureView, onSurfaceTextureAvailable");

            if (player.player == null) return;

            SimpleExoPlayer simplePlayer = player.player;
            // Blocks until constructorFinished opens, so the ExoPlayerImpl is touched only once the player is ready;
            // the calling thread stalls meanwhile.
            simplePlayer.constructorFinished.block();
            simplePlayer.player.setVideoTextureView(textureView);
            player.player.setPlayWhenReady(true);
        } catch (Exception e) {
            VallaniaLog.log(SdkLogEvent.CUSTOM, "setSurfaceTextureListener, e = " + e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * Uses the same detach steps as the SurfaceView path: wait for construction, drop the surface
     * callbacks, clear the output and report 0x0. Returning true tells the TextureView to release
     * the SurfaceTexture itself after this call.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        VallaniaLog.log(SdkLogEvent.CUSTOM, "replayWithTextureView, onSurfaceTextureDestroyed");

        if (player.player != null) {
            SimpleExoPlayer simplePlayer = player.player;
            simplePlayer.constructorFinished.block();
            ExoPlayerImpl impl = simplePlayer.player;
            impl.verifyApplicationThread();
            impl.removeSurfaceCallbacks();
            impl.setVideoOutputInternal((Surface) null);
            impl.maybeNotifySurfaceSizeChanged(0, 0);
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}

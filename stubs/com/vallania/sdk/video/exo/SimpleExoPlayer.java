package com.vallania.sdk.video.exo;

import android.view.SurfaceView;

/**
 * Stand-in for ExoPlayer's SimpleExoPlayer. Holds the player (ExoPlayerImpl) and its
 * "constructor finished" condition, and forwards calls to the player after blocking on that
 * condition, as SimpleExoPlayer does.
 */
public class SimpleExoPlayer implements ExoPlayer {
    public final ExoPlayerImpl player;
    public final ConditionVariable constructorFinished;

    public SimpleExoPlayer(ExoPlayer.Builder builder) {
        this.constructorFinished = new ConditionVariable(false);
        this.player = new ExoPlayerImpl(builder);
        constructorFinished.open();
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
        constructorFinished.block();
        player.setVideoSurfaceView(surfaceView);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        constructorFinished.block();
        player.setPlayWhenReady(playWhenReady);
    }

    public long getCurrentPosition() {
        constructorFinished.block();
        return player.getCurrentPosition();
    }

    public long getDuration() {
        constructorFinished.block();
        return player.getDuration();
    }

    public int getPlaybackState() {
        constructorFinished.block();
        return player.getPlaybackState();
    }

    public boolean getPlayWhenReady() {
        constructorFinished.block();
        return player.getPlayWhenReady();
    }

    public int getPlaybackSuppressionReason() {
        constructorFinished.block();
        return player.getPlaybackSuppressionReason();
    }

    public int getCurrentWindowIndex() {
        constructorFinished.block();
        return player.getCurrentWindowIndex();
    }

    public void seekTo(int windowIndex, long positionMs) {
        constructorFinished.block();
        player.seekTo(windowIndex, positionMs);
    }

    public void removeListener(Player.Listener listener) {
        constructorFinished.block();
        // Goes straight to the listener set, skipping the null check and application-thread check
        // of ExoPlayerImpl.removeListener.
        player.listeners.remove(listener);
    }

    public void prepare() {
        constructorFinished.block();
        player.prepare();
    }
}

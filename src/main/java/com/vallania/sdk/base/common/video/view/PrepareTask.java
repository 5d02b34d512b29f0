package com.vallania.sdk.base.common.video.view;

/**
 * Prepares the view's player for url on its render view; initSurface must have built both.
 */
public final class PrepareTask implements Runnable {
    public final BlurVideoView videoView;
    public final String url;

    public PrepareTask(BlurVideoView videoView, String url) {
        this.videoView = videoView;
        this.url = url;
    }

    @Override
    public final void run() {
        videoView.player.prepare(url, videoView.surfaceView);
    }
}

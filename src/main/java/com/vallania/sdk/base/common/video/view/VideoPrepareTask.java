/*
 * Runnable that asks the view's player to prepare the given URL on the view's surfaceView; both
 * must already be set when it runs.
 */
package com.vallania.sdk.base.common.video.view;

public final class VideoPrepareTask implements Runnable {
    public final String url;

    public final SurfaceVideoView videoView;

    public VideoPrepareTask(final SurfaceVideoView videoView, final String url) {
        this.videoView = videoView;
        this.url = url;
    }

    @Override
    public final void run() {
        videoView.player.prepare(url, videoView.surfaceView);
    }
}

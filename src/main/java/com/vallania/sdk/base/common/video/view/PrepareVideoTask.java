/*
 * A Runnable that calls prepare on the view's player with the URL and the view's surface; both the
 * player and surfaceView must be set before it runs.
 */
package com.vallania.sdk.base.common.video.view;

public final class PrepareVideoTask implements Runnable {
    public final String url;
    public final TextureVideoView videoView;


    public PrepareVideoTask(TextureVideoView videoView, String url) {
        this.videoView = videoView;
        this.url = url;

    }


    @Override
    public final void run() {
        videoView.player.prepare(url, videoView.surfaceView);
    }
}

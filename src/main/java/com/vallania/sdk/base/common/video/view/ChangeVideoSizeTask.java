/*
 * A Runnable posted 100 ms after a size change. It carries the video size captured when posted and
 * applies it through the view's changeVideoSizeImpl, which fits and centres the render view.
 */
package com.vallania.sdk.base.common.video.view;

/**
 * 調整display大小並固定在螢幕中央（TextureView時保持縱橫比不變）
 */
public final class ChangeVideoSizeTask implements Runnable{
    public final int videoWidth;
    public final int videoHeight;
    public final BlurVideoView videoView;

    public ChangeVideoSizeTask(BlurVideoView videoView,int videoWidth, int videoHeight) {
        this.videoView = videoView;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public void run() {
        videoView.changeVideoSizeImpl(videoWidth,videoHeight);
    }
}

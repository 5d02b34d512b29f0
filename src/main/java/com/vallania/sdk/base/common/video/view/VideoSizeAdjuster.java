/*
 * Resizes the view's playerContainer for the video size and centers it. With surfaceType 0 the
 * container fills the parent; otherwise it keeps the video's aspect ratio and fills one side. Runs
 * with a zero video or parent size do nothing. Both size callbacks repost it, so a later run fixes
 * an early skip.
 */
package com.vallania.sdk.base.common.video.view;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class VideoSizeAdjuster implements Runnable {
    public final int videoWidth;
    public final int videoHeight;
    public final TextureVideoView container;

    public VideoSizeAdjuster(TextureVideoView container, int videoWidth, int videoHeight) {
        this.container = container;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    @Override
    public final void run() {
        TextureVideoView container = this.container;
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        // Zero checks also keep the ratio divisions below from dividing by zero.
        if (videoWidth == 0 || videoHeight == 0) return;
        int parentWidth = container.getWidth();
        int parentHeight = container.getHeight();
        if (parentWidth == 0 || parentHeight == 0) return;

        // 计算宽高比
        float videoRatio = (float) videoWidth / videoHeight;
        float containerRatio = (float) parentWidth / parentHeight;

        int newWidth, newHeight;
        if (container.surfaceType == 0) {
            // SurfaceView 填满容器
            newHeight = parentHeight;
            newWidth = parentWidth;
        } else {
            // A wider video fills the width. For example, 1920x1080 (1.78) in 1080x1920 (0.56)
            // gives width 1080 and height 1080*1080/1920 = 607, with the integer division dropping
            // .5.
            if (videoRatio > containerRatio) {
                // 视频更宽，水平填满，垂直按比例缩放
                newWidth = parentWidth;
                newHeight = (int) (parentWidth * videoHeight / videoWidth);
            } else {
                // 视频更高，垂直填满，水平按比例缩放
                newHeight = parentHeight;
                newWidth = (int) (parentHeight * videoWidth / videoHeight);
            }
        }
        // 设置新尺寸
        FrameLayout.LayoutParams newLayoutParams =
                new FrameLayout.LayoutParams(newWidth, newHeight);
        VallaniaLog.AdLogEvent adLogEvent = VallaniaLog.AdLogEvent.CUSTOM;
        VallaniaLog.log(adLogEvent,  " changeVideoSize: videoCreative >>" + videoWidth + "--" + videoHeight);
        VallaniaLog.log(adLogEvent,  " changeVideoSize: Container >>" + parentWidth + "--" + parentHeight);
        VallaniaLog.log(adLogEvent,  " changeVideoSize: SurfaceView >>" + newWidth + "--" + newHeight);
        // Centering splits the leftover space evenly on both sides of the fitted container.
        newLayoutParams.gravity = Gravity.CENTER;
        // New params replace the old ones on each run, so the latest run's video and parent size
        // decide the layout.
        container.playerContainer.setLayoutParams(newLayoutParams);
    }
}

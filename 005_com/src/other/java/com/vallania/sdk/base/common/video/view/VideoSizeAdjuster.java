/*
 * Sizes the player container inside a SurfaceContainerView to suit a video's dimensions, as a
 * Runnable that reads the container's current size when it runs. For surface type 0 the player
 * container fills the whole view. For any other type it is scaled to keep the video's aspect ratio
 * and is centered, leaving bars on the short side.
 */
package com.vallania.sdk.base.common.video.view;

import android.view.Gravity;
import android.widget.FrameLayout;

import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class VideoSizeAdjuster implements Runnable {
    public final SurfaceContainerView videoView;
    public final int videoWidth;
    public final int videoHeight;



    public VideoSizeAdjuster(SurfaceContainerView container, int videoWidth, int videoHeight) {
        videoView = container;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

    }

    @Override
    public final void run() {

        SurfaceContainerView videoView = this.videoView;
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        int containerWidth = videoView.getWidth();
        int containerHeight = videoView.getHeight();
        // A zero container size, as before the view has been measured, or a zero video size leaves
        // the layout unchanged; this also avoids dividing by zero below.
        if (containerWidth == 0 || containerHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }

        int surfaceViewWidth;
        int surfaceViewHeight;
        if(videoView.getSurfaceType() == 0){
            surfaceViewWidth = containerWidth;
            surfaceViewHeight = containerHeight;
        }else{
            // A video wider than the container fits the width: 1920x1080 in a 1000x1000 container
            // gives 1000x562, since 1000*1080/1920 is 562.5 and truncates. A taller video fits the
            // height instead.
            boolean flag = ((float) videoWidth / videoHeight) > ((float) containerWidth / containerHeight);
            if (flag) {
                surfaceViewHeight = (containerWidth * videoHeight) / videoWidth;
                surfaceViewWidth = containerWidth;
            } else {
                surfaceViewWidth = (containerHeight * videoWidth) / videoHeight;
                surfaceViewHeight = containerHeight;
            }
        }


        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(surfaceViewWidth, surfaceViewHeight);

        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " changeVideoSize: videoCreative >>" + videoWidth + "--" + videoHeight);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " changeVideoSize: Container >>" + containerWidth + "--" + containerHeight);
        VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, " changeVideoSize: SurfaceView >>" + surfaceViewWidth + "--" + surfaceViewHeight);

        // Centering puts the unused space evenly on both sides of the scaled player.
        layoutParams.gravity = Gravity.CENTER;
        videoView.playerContainer.setLayoutParams(layoutParams);

    }
}

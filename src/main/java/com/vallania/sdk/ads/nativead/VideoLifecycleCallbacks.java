package com.vallania.sdk.ads.nativead;

/**
 * 视频状态回调接口
 * VideoLifecycleCallbacks
 */
public interface VideoLifecycleCallbacks {

    /**
     * 视频开始播放
     */
    void onVideoStart();

    /**
     * 视频播放中/再次播放
     */
    void onVideoPlay();

    /**
     * 视频暂停
     */
    void onVideoPause();

    /**
     * 视频播放结束
     */
    void onVideoEnd();

    /**
     * 视频静音
     */
    void onVideoMute(boolean mute);
}

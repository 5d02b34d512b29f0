/*
 * Describes an ad's media: whether it is video, plus its aspect ratio, duration and video
 * controller.
 */
package com.vallania.sdk.ads.nativead;

/**
 * 获取广告视频相关接口
 */
public interface MediaContent {

    /**
     * 是否是视频物料
     */
    boolean hasVideoContent();

    /**
     * 资源显示比例
     */
    float getAspectRatio();

    /**
     * 视频时长
     */
    float getDuration();

    VideoController getVideoController();
}

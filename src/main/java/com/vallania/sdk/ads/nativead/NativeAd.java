package com.vallania.sdk.ads.nativead;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * NativeAd
 */
public interface NativeAd {

    /**
     * 广告标题
     */
    String getHeadline();
    /**
     * 广告正文内容
     * */
    String getBody();
    /**
     * 返回主要号召信息。
     */
    String getCallToAction();
    /**
     * 返回icon图标。
     */
    AdImage getIcon();
    /**
     * 返回广告标识(广告商)
     */
    String getAdvertiser();
    /**
     * 广告图片
     */
    List<AdImage> getImages();
    /**
     *  返回广告媒体内容
     */
    MediaContent getMediaContent();

    /**
     * 将广告视图、媒体视图和素材视图绑定到广告
     */
    void bindViews(ViewGroup view, MediaView mediaView, List<View> assetViews);
    /**
     * 处理关于本广告视图的点击
     */
    void handleAdChoiceClick();

    /**
     * 释放资源
     */
    void destroy();

}

package com.vallania.sdk.ads.nativead;

import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * 获取广告物料接口类
 */
public interface AdImage {

    /**
     * 返回广告素材图片的Url
     * */
    Uri getUri();

    /**
     * 返回广告图片的Drawable
     */
    Drawable getDrawable();

    /**
     * 返回 图片的宽高比
     */
    float getAspectRatio();
}

/*
 * Reports video details of an ad response for the native ad's media: whether it has video, its
 * aspect ratio and duration, and one video controller object kept for this object's life. Each
 * method returns false or 0 instead of throwing.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vallania.sdk.ads.nativead.MediaContent;
import com.vallania.sdk.ads.nativead.VideoController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;

public final class NativeMediaContent implements MediaContent {
    public final AdResponse adResponse;
    public final VideoControllerImpl videoController = new VideoControllerImpl();

    public NativeMediaContent(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    @Override
    public final boolean hasVideoContent() {
        try {
            if (adResponse == null) {
                return false;
            }

            if (TextUtils.isEmpty(adResponse.getMediaFile())) {
                return false;
            }
            VideoResponse videoResp = adResponse.getVideoResponse();
            return videoResp != null;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取视频宽高比
     * 使用 VideoResponse 中的 width/height 计算
     *
     * @return 宽高比 (width/height)，如果无法获取则返回 0
     */
    @Override
    public final float getAspectRatio() {
        try {
            if (!hasVideoContent()) {
                return 0;
            }

            // 从 VideoResponse 获取宽高
            VideoResponse videoResp = adResponse.getVideoResponse();
            // A height of 0 or less returns 0 rather than dividing. Example: 1920 by 1080 gives
            // about 1.78; a negative width gives a negative ratio, which becomes 0.
            if (videoResp.getHeight() <= 0) {
                return 0;
            }

            float ratio = (float) videoResp.getWidth() / videoResp.getHeight();
            return ratio < 0 ? 0 : ratio;

        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public final float getDuration() {
        try {
            if (!hasVideoContent()) {
                return 0;
            }
            // Read from the ad response itself, not from the video response.
            return adResponse.getVideoDuration();
        } catch (Exception e) {
            return 0;
        }
    }

    @NonNull
    @Override
    public final VideoController getVideoController() {
        return videoController;
    }
}

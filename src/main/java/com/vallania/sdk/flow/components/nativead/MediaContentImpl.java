/*
 * Exposes an ad response's video metadata as MediaContent, treating the ad as video only when it
 * has both a media file and a video response. The aspect ratio and duration methods defer to
 * hasVideoContent and return 0 for non-video ads or on any exception. Each instance creates one
 * VideoControllerImpl and always returns that same object.
 */
package com.vallania.sdk.flow.components.nativead;

import android.text.TextUtils;

import com.vallania.sdk.ads.nativead.MediaContent;
import com.vallania.sdk.ads.nativead.VideoController;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.VideoResponse;

public final class MediaContentImpl implements MediaContent {

    public final AdResponse adResponse;
    public final VideoControllerImpl videoController = new VideoControllerImpl();

    public MediaContentImpl(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    @Override
    public final boolean hasVideoContent() {
        try{
            if (adResponse == null) return false;
            // An ad with a null or empty media file counts as having no video, even if it has a
            // video response.
            if (TextUtils.isEmpty(adResponse.getMediaFile())) return false;
            VideoResponse videoResponse = adResponse.getVideoResponse();
            return videoResponse!=null;
        }catch (Exception exception){
            return false;
        }
    }

    @Override
    public final float getAspectRatio() {
        float aspectRatio = 0;
        try {
            if (!hasVideoContent()) return aspectRatio;
            VideoResponse  videoResponse = adResponse.getVideoResponse();
            int height = videoResponse.getHeight();
            // Guards against division by zero or a negative height.
            if (height <= 0) return aspectRatio;
            int width = videoResponse.getWidth();
            // For example, 1280 by 720 gives about 1.78. A negative width gives a negative ratio,
            // which is then clamped to 0.
            aspectRatio = width / (float) height;
            if (aspectRatio < 0) aspectRatio = 0;
        } catch (Exception e) {
            aspectRatio = 0;
        }
        return aspectRatio;
    }

    @Override
    public final float getDuration() {
        try{
            if (!hasVideoContent()) return 0;
            return adResponse.getVideoDuration();
        }catch (Exception e){
            return 0;
        }
    }

    @Override
    public final VideoController getVideoController() {
        return videoController;
    }
}

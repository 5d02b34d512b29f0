/*
 * Static helpers that fill a fullscreen ad template. One copies the title, description and button
 * text from a CTA config into the template's views. The other asks the container to download an
 * image through an API call. Both return early on null input, and they log any exception instead
 * of throwing it.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.util.HashMap;

public abstract class TemplateViewBinder {

    /**
     * Each field is set only when its view is found and its text is non-empty, so a missing value
     * leaves the layout's own text in place.
     */
    public static void bindAppInfo(View containerView, FullscreenContainerInitConfig.CtaConfig ctaConfig) {
        if (containerView == null || ctaConfig == null) {
            return;
        }
        try {
            TextView appTitleTextView = containerView.findViewById(R.id.app_title);
            if (appTitleTextView != null && !TextUtils.isEmpty(ctaConfig.frontTitle)) {
                appTitleTextView.setText(ctaConfig.frontTitle);
            }

            TextView appDesTextView = containerView.findViewById(R.id.app_des);
            if (appDesTextView != null && !TextUtils.isEmpty(ctaConfig.frontDesc)) {
                appDesTextView.setText(ctaConfig.frontDesc);
            }

            // Two layouts are handled by id: tv_cta_button is tried first, and cta_button only
            // when the first is absent from the container.
            TextView ctaButton = containerView.findViewById(R.id.tv_cta_button);
            if (ctaButton == null) {
                ctaButton = containerView.findViewById(R.id.cta_button);
            }
            if (ctaButton != null && !TextUtils.isEmpty(ctaConfig.buttonText)) {
                ctaButton.setText(ctaConfig.buttonText);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TemplateViewBindUtil] bindAppInfo Failed: ", e));
        }
    }

    /**
     * A null or empty URL sends nothing. Otherwise the URL goes into the params map under
     * file_url, and the call is handed to the container with null as the second argument, so
     * nothing here sees whether the download succeeds.
     */
    public static void prefetchImage(BaseFullscreenContainer.ContainerCallback containerCallback, String imageUrl) {
        if (containerCallback == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(imageUrl)) {
                HashMap<String, Object> fileParams = new HashMap<String, Object>();
                fileParams.put("file_url", imageUrl);
                ApiCallConfig config = new ApiCallConfig("@{Storage.downloadFile()}", true);
                config.params = fileParams;
                containerCallback.onApiCall(config, null);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [TemplateViewBindUtil] prefetchImage Failed: ", e));
        }
    }
}

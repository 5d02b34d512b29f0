/*
 * Fills a template layout's app title, description and call-to-action text from a CTA
 * configuration, and asks the container callback to fetch an image in advance. Both helpers are
 * static, return without action on null input, and log any exception instead of throwing it, so a
 * missing view or bad value does not interrupt the caller.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.api.ApiCallConfig;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;

import java.util.HashMap;

/**
 * 模板视图数据绑定工具类。
 * 将配置中的文本应用到布局视图上，并通过容器回调发起图片预加载。
 */
public abstract class TemplateViewBindUtil {

    /**
     * 绑定 App 基础信息到通用组件
     */
    public static void bindAppInfo(View rootView, FullscreenContainerInitConfig.CtaConfig config) {
        if (rootView == null || config == null) {
            return;
        }
        try {
            TextView tvAppTitle = rootView.findViewById(R.id.app_title);
            // Null or empty text leaves the layout's existing text in place rather than blanking
            // it; the same holds for the description and the button.
            if (tvAppTitle != null && !TextUtils.isEmpty(config.frontTitle)) {
                tvAppTitle.setText(config.frontTitle);
            }

            TextView tvAppDesc = rootView.findViewById(R.id.app_des);
            if (tvAppDesc != null && !TextUtils.isEmpty(config.frontDesc)) {
                tvAppDesc.setText(config.frontDesc);
            }

            // The button is looked up under tv_cta_button first and cta_button second, so layouts
            // using either id get the text. Only the first view found is set.
            TextView btnCta = rootView.findViewById(R.id.tv_cta_button);
            if (btnCta == null) {
                btnCta = rootView.findViewById(R.id.cta_button);
            }
            if (btnCta != null && !TextUtils.isEmpty(config.buttonText)) {
                btnCta.setText(config.buttonText);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [TemplateViewBindUtil] bindAppInfo Failed: ", e));
        }
    }

    /**
     * 通过容器回调请求下载图片文件以预加载
     */
    public static void prefetchImage(BaseFullscreenContainer.ContainerCallback zcamCallback, String imageUrl) {
        if (zcamCallback == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }
            // The request carries only the URL, under "file_url". The callback receives it
            // together with the fixed download expression string.
            HashMap<String, Object> downloadParams = new HashMap<>();
            downloadParams.put("file_url", imageUrl);

            ApiCallConfig downloadConfig = new ApiCallConfig("@{Storage.downloadFile()}", true);
            downloadConfig.params = downloadParams;

            // Nothing is returned to the caller; whether and when the file arrives is up to the
            // callback.
            zcamCallback.onApiCall(downloadConfig, null);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, ErrorMessageFormatter.format("    >> [TemplateViewBindUtil] prefetchImage Failed: ", e));
        }
    }
}

/*
 * Prepares a BannerVideoContainer. It has the container inflate the banner video layout, binds the
 * video frame and the ad label view, and applies a config built from the ad unit settings and the
 * response body. buildConfig decides whether the ad label is visible from the ad model found in
 * the ComponentContext. It also gathers the CTA text fields and the video icons from the response.
 * initialize rejects other container types and a null response. Failures while binding are logged
 * and rethrown unchanged through sneakyThrow.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsHolder;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import org.json.JSONObject;

/**
 * Banner Video 广告初始化策略
 * <p>
 * 负责将 AdResponse 数据填充到 BannerVideoContainer 的视图中。
 */
public final class BannerVideoInitStrategy implements VideoInitStrategy {
    
    /**
     * Source of the JSON body and the video response. It must be non-null for initialize to
     * proceed.
     */
    private final AdResponse adResponse;
    /**
     * Looked up for the ad model that selects the unit settings. If it is null, the lookup fails
     * and the label stays shown.
     */
    private final ComponentContext context;
    
    /**
     * 构造方法
     *
     * @param adResponse 广告响应数据
     * @param context 组件上下文（用于获取广告模型）
     */
    public BannerVideoInitStrategy(
            AdResponse adResponse,
            ComponentContext context
    ) {
        this.adResponse = adResponse;
        this.context = context;
    }
    
    @Override
    public boolean isSupported(VideoContainer container) {
        return container instanceof BannerVideoContainer;
    }
    
    @Override
    public void initialize(VideoContainer container) {
        // 受检异常不在签名中声明，原样抛出
        try {
            if (!(container instanceof BannerVideoContainer)) {
                throw new IllegalArgumentException("Container must be BannerVideoContainer");
            }
            if (adResponse == null) {
                throw new Exception("adResponse is null, cannot initialize container");
            }

            // config is null when extracting the CTA or icon data threw, and it is then passed to
            // applyConfig as it is.
            BannerContainerInitConfig config = buildConfig(adResponse);
            BannerVideoContainer bannerContainer = (BannerVideoContainer) container;
            // 加载布局，绑定视图并注入 config
            try {
                bannerContainer.inflateLayout(R.layout.zm_banner_video_layout);
                View rootView = bannerContainer.rootView;
                // If rootView is still null after inflateLayout, view binding and applyConfig are
                // both skipped without raising an error.
                if (rootView != null) {
                    bannerContainer.videoContainer = (FrameLayout) rootView.findViewById(R.id.banner_video_container);
                    bannerContainer.adLabelView = bannerContainer.rootView.findViewById(R.id.banner_ad_label);
                    bannerContainer.applyConfig(bannerContainer.rootView, config);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [BannerVideoContainer] initViews Failed: ", e));
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    
    private BannerContainerInitConfig buildConfig(AdResponse adResponse) {
        // 1. 判断是否显示广告标签
        boolean supportAdLabel = true;
        try {
            // 从 context 中获取 adFlowModel
            AdFlowModel adFlowModel = (AdFlowModel) context.get("default_ad_model");
            if (adFlowModel != null) {
                String unitId = adFlowModel.getUnitId();
                AdType adType = AdType.fromValue(adFlowModel.adType);
                // Determine if Ad Label should be shown based on strategy (only strategy 1 shows it)
                supportAdLabel = AdSettingsHolder.INSTANCE.getUnitSetting(adType, unitId).adLabelStrategy == 1;
            }
        } catch (Exception e) {
            // 出错时默认显示广告标签
        }

        try {
            // 2. 从 adResponse 提取 CTA 文本和图标
            BannerContainerInitConfig.CtaConfig ctaConfig = null;
            
            // 提取 CTA 文本（从正文的文本类独立字段）
            JSONObject jsonObject = adResponse.getJsonBody();
            if (jsonObject != null) {
                String title = jsonObject.optString("title");
                String desc = jsonObject.optString("description");
                // optString returns an empty string for absent keys, so missing fields read as
                // empty rather than null.
                String ctaText = jsonObject.optString("cta_text");

                // 如果有任一字段，就构建 CtaConfig
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(desc) || !TextUtils.isEmpty(ctaText)) {
                    ctaConfig = new BannerContainerInitConfig.CtaConfig(title, desc, ctaText);
                }
            }
            
            // 提取视频图标数据
            Icon[] icons = null;
            VideoResponse videoResponse = adResponse.getVideoResponse();
            // Icons stay null when there is no video response or it carries no icon array.
            if (videoResponse != null && videoResponse.getIcon() != null) {
                icons = videoResponse.getIcon();
            } 
            
            BannerContainerInitConfig.Builder builder = new BannerContainerInitConfig.Builder();
            builder.showAdLabel = supportAdLabel;
            builder.ctaConfig = ctaConfig;
            builder.icons = icons;
            return new BannerContainerInitConfig(builder);
        } catch (Exception e) {
            // Any exception here also drops the label decision made above, because the whole
            // config becomes null.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

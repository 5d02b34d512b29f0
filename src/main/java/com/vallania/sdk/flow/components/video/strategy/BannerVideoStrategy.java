/*
 * Initializes a BannerVideoContainer for one ad. It takes a mute flag from the global app settings
 * when the flow context holds a default ad model. It then builds a BannerContainerInitConfig from
 * the response's title, description, CTA text and video icons, inflates the banner video layout,
 * binds the container and ad-label views, and passes the config to bindAdContent. Failures while
 * gathering configuration are swallowed so the view still inflates, while failures in view setup
 * are logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.text.TextUtils;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdModel;

import lombok.SneakyThrows;

/**
 * Banner 视频容器的初始化策略
 * 封装 initViews(BannerVideoContainer) 的逻辑
 */
public final class BannerVideoStrategy implements AdContainerStrategy {

    /**
     * Source of the text and video data; null is accepted here and rejected only when initViews
     * runs.
     */
    public final AdResponse adResponse;

    /**
     * Looked up only for the default_ad_model entry, which decides whether the settings-based mute
     * flag is read at all.
     */
    public final ComponentContext flowContext;

    public BannerVideoStrategy(AdResponse adResponse, ComponentContext flowContext) {
        this.adResponse = adResponse;
        this.flowContext = flowContext;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        // Matches on container type alone; a null container gives false.
        return container instanceof BannerVideoContainer;
    }

    @Override
    @SneakyThrows
    public void initViews(IAdContainer container) {
        if (!(container instanceof BannerVideoContainer)) {
            throw new IllegalArgumentException("Container must be BannerVideoContainer");
        }

        // A checked Exception; @SneakyThrows lets it leave initViews without a throws clause.
        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        // 获取配置数据
        boolean isMute = true;
        // Any failure here, including a null flowContext or a null link in the settings chain, is
        // caught and leaves isMute true. The value comes from app settings, so
        // nonFullScreenVideoMute 1 mutes and 0 unmutes, and the ad model only gates the read.
        try {
            AdModel am = (AdModel) flowContext.get("default_ad_model");
            if(am != null) {
                String placeIdAm = am.getAdUnitId();
                int adFormatAm = am.adType;
                isMute = com.vallania.sdk.base.common.setting.SettingsHolder.appSettings.appSettingResponse.nonFullScreenVideoMute == 1;
            }
        } catch (Exception e) {
            // 读取失败时保持默认静音
        }

        BannerContainerInitConfig.CtaConfig ctaConfig = null;
        Icon[] icons = null;
        BannerContainerInitConfig containerConfig = null;
        try {
            AdJsonBody jsonBody = adResponse.getJsonBody();
            if (jsonBody != null) {
                String headline = jsonBody.getTitle();
                String bodyText = jsonBody.getDescription();
                String cta = jsonBody.getCtaText();
                // A CtaConfig is built only if at least one of the three strings is non-empty, so
                // an ad with no text at all passes a null ctaConfig.
                if (!TextUtils.isEmpty(headline) || !TextUtils.isEmpty(bodyText) || !TextUtils.isEmpty(cta)) {
                    ctaConfig = new BannerContainerInitConfig.CtaConfig(headline, bodyText, cta);
                }
            }
            VideoResponse vr = adResponse.getVideoResponse();
            if (vr != null && vr.getIcon() != null) {
                icons = vr.getIcon();
            }
            BannerContainerInitConfig.Builder builder = new BannerContainerInitConfig.Builder();
            builder.mute = isMute;
            builder.ctaConfig = ctaConfig;
            builder.icons = icons;
            // If anything above throws, containerConfig stays null and bindAdContent still runs
            // with a null config.
            containerConfig = new BannerContainerInitConfig(builder);
        } catch (Exception e) {
            // 配置构建失败时以 null 配置继续初始化
        }

        BannerVideoContainer bannerHost = (BannerVideoContainer) container;
        try {
            // Inflation has to come before the lookups; if rootView is still null afterwards, the
            // view lookups and the binding are skipped without an error.
            bannerHost.inflateRootView(R.layout.zm_banner_video_layout);
            if (bannerHost.rootView != null) {
                bannerHost.container = bannerHost.rootView.findViewById(R.id.banner_video_container);
                bannerHost.adLabel = bannerHost.rootView.findViewById(R.id.banner_ad_label);
                bannerHost.bindAdContent(bannerHost.rootView, containerConfig);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [BannerVideoContainer] initViews Failed: " , e));
            // Rethrown after logging so the caller sees the failure.
            throw e;
        }
    }

}

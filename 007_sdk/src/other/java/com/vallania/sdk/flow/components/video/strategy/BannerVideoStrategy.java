/*
 * Prepares a banner video container from an ad response. It checks the container type and reads
 * whether the ad label should show from the ad settings of the flow context's default ad model. It
 * gathers the title, description and CTA text from the response JSON, plus the video icons, into a
 * BannerContainerInitConfig. It then sets the banner video layout, binds the video holder and
 * label views from the container's root view, and passes the root view and config to
 * assembleViews. Settings and config failures are swallowed with fallbacks, while view setup
 * failures are logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.text.TextUtils;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.context.FlowContext;
import com.vallania.sdk.mobileads.adflow.AdModel;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * Banner Video 類型的初始化策略
 */
public final class BannerVideoStrategy implements ContainerStrategy {

    public final AdResponse adResponse;
    /**
     * Shared flow state; only the entry under "default_ad_model" is read here.
     */
    public final FlowContext flowContext;

    public BannerVideoStrategy(AdResponse adResponse, FlowContext flowContext) {
        this.adResponse = adResponse;
        this.flowContext = flowContext;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        return container instanceof BannerVideoContainer;
    }

    @Override
    @SneakyThrows
    public void initContainer(IAdContainer container) {
        if (!(container instanceof BannerVideoContainer)) {
            throw new IllegalArgumentException("Container must be BannerVideoContainer");
        }
        // SneakyThrows lets this checked Exception escape although the interface method declares
        // none.
        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        // 廣告標籤是否顯示，讀取設定失敗時預設顯示
        boolean showLabel = true;
        try {
            // A failed lookup or cast, or any settings error, leaves showLabel at true, and a null
            // model also keeps the label shown.
            AdModel adModel = (AdModel) flowContext.get("default_ad_model");
            if (adModel != null) {
                String unitId = adModel.getAdUnitId();
                AdType adType = AdType.fromFormat(adModel.adFormat);
                // The label shows only when the setting's status is exactly 1; any other status
                // hides it.
                showLabel = SettingManager.INSTANCE.getAdSetting(adType, unitId).status == 1;
            }
        } catch (Exception e) {}

        // 构建CTA配置
        BannerContainerInitConfig.CtaConfig ctaConfig = null;
        Icon[] icon = null;
        BannerContainerInitConfig config = null;
        try {
            JSONObject json = adResponse.getJsonBody();
            if (json != null) {
                String title = json.optString("title");
                String description = json.optString("description");
                String cta = json.optString("cta_text");

                // optString gives an empty string for a missing key, so a CtaConfig is made when
                // any one of the three texts is present; for example title "", description "Sale",
                // cta "" still yields a config with two empty fields.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description) || !TextUtils.isEmpty(cta)) {
                    ctaConfig = new BannerContainerInitConfig.CtaConfig(title, description, cta);
                }
            }
            VideoResponse videoResponse = adResponse.getVideoResponse();
            if (videoResponse != null) {
                icon = videoResponse.getIcon() != null ? videoResponse.getIcon() : null;
            }
            BannerContainerInitConfig.Builder builder = new BannerContainerInitConfig.Builder();
            builder.showAdLabel = showLabel;
            builder.ctaConfig = ctaConfig;
            builder.icons = icon;
            // If anything above throws, config stays null and assembleViews below receives null.
            config = new BannerContainerInitConfig(builder);
        } catch (Exception e) {}

        BannerVideoContainer bannerVideoContainer = (BannerVideoContainer) container;
        try {
            bannerVideoContainer.setLayoutRes(R.layout.zm_banner_video_layout);
            // With no root view after setting the layout, no views are bound and the method
            // returns without error.
            if (bannerVideoContainer.rootView != null) {
                bannerVideoContainer.videoContainer = bannerVideoContainer.rootView.findViewById(R.id.banner_video_container);
                bannerVideoContainer.adLabel = bannerVideoContainer.rootView.findViewById(R.id.banner_ad_label);
                bannerVideoContainer.assembleViews(bannerVideoContainer.rootView, config);
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [BannerVideoContainer] initViews Failed: ", ex));
            // Rethrown after logging so the caller sees the failure.
            throw ex;
        }
    }
}

/*
 * Prepares a BannerVideoContainer from an AdResponse. It first reads the duration switch from the
 * ad settings for the placement stored in the component context. It then builds a
 * BannerContainerInitConfig from the response's JSON text fields and video icons. Finally it
 * inflates the banner video layout into the container and binds its views. isApplicable checks
 * only the container type, while apply also rejects a null response. A failure while building the
 * config is swallowed, so assembleCtaAreaInfo may receive a null config. A failure during view
 * setup is logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.text.TextUtils;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingsResolver;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.Icon;
import com.vallania.sdk.base.network.bean.VideoResponse;
import com.vallania.sdk.flow.components.BannerContainerInitConfig;
import com.vallania.sdk.flow.components.video.BannerVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainer;
import com.vallania.sdk.flow.context.ComponentContext;
import com.vallania.sdk.mobileads.adflow.AdFlowModel;

import org.json.JSONObject;

public final class BannerVideoStrategy implements ContainerStrategy {
    public final AdResponse adResponse;
    public final ComponentContext adContext;

    public BannerVideoStrategy(AdResponse adResponse, ComponentContext adContext) {
        this.adResponse = adResponse;
        this.adContext = adContext;
    }

    @Override
    public boolean isApplicable(VideoContainer container) {
        return container instanceof BannerVideoContainer;
    }

    @Override
    public void apply(VideoContainer container) {
        if (!(container instanceof BannerVideoContainer)) {
            throw new IllegalArgumentException("Container must be BannerVideoContainer");
        }

        if (adResponse == null) {
            // sneakyThrow lets this checked Exception escape even though apply declares none.
            throw sneakyThrow(new Exception("adResponse is null, cannot initialize container"));
        }

        // 取不到配置时默认开启
        boolean enableDuration = true;
        // Any failure here, such as a missing model, a bad cast or a settings lookup error, leaves
        // enableDuration true. Only a durationSwitch of exactly 1 keeps it on, so 0 or 2 turns it
        // off.
        try {
            AdFlowModel adFlowModel = (AdFlowModel) adContext.get("default_ad_model");
            if (adFlowModel != null) {
                String placementId = adFlowModel.getPlacementId();
                enableDuration = AdSettingsResolver.INSTANCE.getSettings(AdType.fromValue(adFlowModel.type),
                        placementId).durationSwitch == 1;
            }
        } catch (Exception ignore) {
        }

        // 构建初始化配置
        BannerContainerInitConfig config = null;
        try {
            BannerContainerInitConfig.CtaConfig ctaConfig = null;
            JSONObject json = adResponse.getJsonBody();
            if (json != null) {
                String title = json.optString("title");
                String description = json.optString("description");
                String ctaText = json.optString("cta_text");
                // A CTA config is made when any one of the three fields is non-empty. optString
                // returns "" for missing keys, so a body with only cta_text "Install" yields empty
                // title and description.
                if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(description) || !TextUtils.isEmpty(ctaText)) {
                    ctaConfig = new BannerContainerInitConfig.CtaConfig(title, description, ctaText);
                }
            }
            Icon[] icons = null;
            VideoResponse videoResponse = adResponse.getVideoResponse();
            // icons stays null when there is no video response or it has no icon.
            if (videoResponse != null && videoResponse.getIcon() != null) {
                icons = videoResponse.getIcon();
            }
            BannerContainerInitConfig.Builder builder = new BannerContainerInitConfig.Builder();
            builder.enableDuration = enableDuration;
            builder.ctaConfig = ctaConfig;
            builder.icons = icons;
            // Any exception before this point leaves config null, and the views are still set up
            // below.
            config = new BannerContainerInitConfig(builder);
        } catch (Exception ignore) {
        }

        BannerVideoContainer bannerContainer = (BannerVideoContainer) container;

        // 填充父布局
        int layoutResId = R.layout.zm_banner_video_layout;

        try {
            bannerContainer.inflateRootView(layoutResId);
            // inflateRootView is expected to set rootView. If it stays null, container and
            // overlayView are left unassigned and no error is raised.
            if (bannerContainer.rootView != null) {
                bannerContainer.container = bannerContainer.rootView.findViewById(R.id.banner_video_container);
                bannerContainer.overlayView = bannerContainer.rootView.findViewById(R.id.banner_ad_label);

                bannerContainer.assembleCtaAreaInfo(bannerContainer.rootView, config);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorFormatter.format("    >> [BannerVideoContainer] initViews Failed: ", e));
            // Rethrown after logging so the caller learns that container setup failed.
            throw e;
        }

    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, and erasure makes the cast
        // unchecked, so the original checked exception is thrown as is. The RuntimeException
        // return type only exists so callers can write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}

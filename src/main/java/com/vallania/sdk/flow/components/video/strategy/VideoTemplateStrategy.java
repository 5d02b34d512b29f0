/*
 * Builds a FullscreenContainerInitConfig from an AdResponse and uses it to lay out the views of a
 * FullscreenVideoContainer. canHandle accepts only full-screen video containers paired with a
 * non-null, non-banner-video response. initContainer then calls buildStyleConfig, which gathers
 * orientation, template data, unit settings, CTA data, template styles, a checked template ID and
 * close-button settings, and passes the result to initViews. initViews replaces the activity's
 * root content with an orientation-specific layout, inflates the template layer into its overlay,
 * stores the child views it finds on the container and binds the layer. Most setting lookups
 * swallow their failures, while a failed view setup is logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdConfig;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.SettingsManager;
import com.vallania.sdk.base.common.setting.model.SettingContainerConfig;
import com.vallania.sdk.base.common.setting.model.SettingDefaults;
import com.vallania.sdk.base.common.setting.model.SettingUnitConfig;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.common.view.click.ClickDelegateFactory;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.FullscreenVideoContainer;
import com.vallania.sdk.flow.components.video.template.BaseTemplateLayer;
import com.vallania.sdk.flow.components.video.template.TemplateLayerFactory;
import com.vallania.sdk.flow.components.video.template.TopBarInsetsApplier;
import com.vallania.sdk.flow.components.video.template.style.TemplateStyleManager;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyles;

import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * 视频模板广告策略
 * <p>
 * 处理全屏/插屏视频模板广告的容器初始化，包括：
 * - 模板样式配置
 * - 模板 ID 验证
 * - CTA 配置
 * - 关闭按钮配置
 * - 观看时长文案
 */
public final class VideoTemplateStrategy implements AdContainerStrategy {

    /**
     * Response that every container setup is built from; canHandle and initContainer both reject a
     * null value here.
     */
    public final AdResponse adResponse;

    public VideoTemplateStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    /**
     * A banner video response is refused even when the container is a full-screen video container,
     * so another strategy has to handle that case.
     */
    @Override
    public boolean canHandle(IAdContainer container) {
        return container instanceof FullscreenVideoContainer && 
               adResponse != null && 
               !adResponse.isBannerVideoAdType();
    }

    /**
     * SneakyThrows lets the checked Exception from the null-response check and from initViews
     * leave this method even though the interface method does not declare it.
     */
    @Override
    @SneakyThrows
    public void initContainer(IAdContainer container) {
        if (!(container instanceof FullscreenVideoContainer)) {
            throw new IllegalArgumentException("Container must be FullScreenVideoContainer");
        }
        
        AdResponse response = this.adResponse;
        if (response == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        // 1. 构建模板样式配置
        FullscreenContainerInitConfig config = buildStyleConfig(response);
        
        // 2. 初始化容器
        FullscreenVideoContainer videoContainer = (FullscreenVideoContainer) container;
        // buildStyleConfig returns null when any unguarded step throws, and initViews then fails
        // with its null-config exception rather than showing a partial layout.
        initViews(videoContainer, config);
    }

    // 初始化全屏视频容器的视图
    private static void initViews(FullscreenVideoContainer videoContainer, FullscreenContainerInitConfig config)
            throws Exception {
        // This is where a failed buildStyleConfig surfaces, because buildStyleConfig turns its
        // exceptions into a null return.
        if (config == null) {
            throw new Exception("FullscreenContainerInitConfig is null");
        }
        try {
            // The config is stored before anything else so later container code, including
            // applyInitConfig below, can read it.
            videoContainer.initConfig = config;
            videoContainer.screenController.apply(videoContainer.activity, config);
            ViewGroup rootLayout = videoContainer.activity.rootLayout;
            // Old content is cleared so the template view added below is the only child of the
            // root layout.
            rootLayout.removeAllViews();
            Activity activity = videoContainer.activity;
            if (activity != null) {
                activity.setRequestedOrientation(config.screenOrientation);
            }
            // The layout is inflated with a null parent and only then attached to the root, so the
            // root's layout params are applied at addView time.
            View templateView = ((Activity) videoContainer.activity).getLayoutInflater().inflate(config.layoutId, null);
            videoContainer.templateView = templateView;
            if (templateView == null) {
                throw new Exception("temp view is null");
            }
            rootLayout.addView(templateView);
            videoContainer.templateOverlay = (FrameLayout) videoContainer.templateView.findViewById(R.id.template_overlay);
            videoContainer.loadingContainer = (FrameLayout) videoContainer.templateView.findViewById(R.id.view_loading_container);

            // This runs before the lookups below so that views it inflates into the overlay can be
            // found by the findViewById calls that follow.
            inflateTemplateOverlay(videoContainer, config);

            FrameLayout overlay = videoContainer.templateOverlay;
            // Every lookup from here on yields null when the template layout has no overlay, and
            // later steps check for null before using these views.
            videoContainer.videoFrame = overlay != null
                    ? (FrameLayout) overlay.findViewById(R.id.container_video_view) : null;
            ClickImageView closeButton = overlay != null
                    ? (ClickImageView) overlay.findViewById(R.id.ad_close) : null;
            videoContainer.countdownView = overlay != null
                    ? (TextView) overlay.findViewById(R.id.tv_count) : null;
            videoContainer.rewardTimeView = overlay != null
                    ? (TextView) overlay.findViewById(R.id.tvRewardTime) : null;
            videoContainer.volumeIcon = overlay != null
                    ? (ImageView) overlay.findViewById(R.id.ic_volume) : null;
            videoContainer.volumeFrame = overlay != null
                    ? overlay.findViewById(R.id.volume_fra) : null;
            videoContainer.progressBar = overlay != null
                    ? (ProgressBar) overlay.findViewById(R.id.video_progress) : null;
            videoContainer.logoIcon = overlay != null
                    ? (ImageView) overlay.findViewById(R.id.vallania_icon) : null;
            videoContainer.disclaimerMenu = overlay != null
                    ? overlay.findViewById(R.id.disclaimerMenu) : null;
            videoContainer.disclaimerView = overlay != null
                    ? (DisclaimerView) overlay.findViewById(R.id.disclaimerLayout) : null;
            if (closeButton != null) {
                // The close button starts hidden, and its click behaviour comes from the template
                // styles picked in buildStyleConfig.
                closeButton.setVisibility(View.GONE);
                closeButton.setClickDelegate(ClickDelegateFactory.create(config.templateStyles));
            }
            videoContainer.closeButton = closeButton;
            // Reward ads hide the countdown and show an empty reward-time label in its place,
            // ready for text to be set later.
            if (config.rewardAd) {
                if (videoContainer.countdownView != null) {
                    videoContainer.countdownView.setVisibility(View.GONE);
                }
                if (videoContainer.rewardTimeView != null) {
                    videoContainer.rewardTimeView.setVisibility(View.VISIBLE);
                    videoContainer.rewardTimeView.setText("");
                }
            }
            if (videoContainer.templateLayer != null && videoContainer.templateOverlay != null) {
                // The layer only gets bound when both it and the overlay exist; ctaConfig may be
                // null when the response had no icon URL.
                videoContainer.templateLayer.bind(videoContainer.templateOverlay, config.ctaConfig, config.closeConfig);
            }
            // The style applier's target needs the insets controller before applyInitConfig runs,
            // since that call follows immediately.
            videoContainer.styleApplier.target.insetsController = videoContainer.insetsController;
            videoContainer.applyInitConfig(config);
            if (videoContainer.templateLayer != null) {
                // Insets are fitted around the layer's video anchor only when a template layer was
                // created; without a layer this step is skipped.
                videoContainer.insetsController.apply(videoContainer.videoFrame,
                        videoContainer.templateLayer.getVideoAnchor(), videoContainer.templateView,
                        videoContainer.templateOverlay);
            }
            TopBarInsetsApplier.apply(videoContainer.templateOverlay);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorMessageFormatter.format("    >> [FullScreenVideoContainer] initViews Failed: ", e));
            throw e;
        }
    }

    // 在模板覆盖层中加载模板布局
    private static void inflateTemplateOverlay(FullscreenVideoContainer videoContainer,
            FullscreenContainerInitConfig config) {
        // With no overlay, templateLayer is left as it was and nothing is inflated.
        FrameLayout overlay = videoContainer.templateOverlay;
        if (overlay == null) {
            return;
        }
        try {
            // The factory picks the layer from the template data and orientation; a null result
            // means the video runs without a template layer.
            BaseTemplateLayer layer = TemplateLayerFactory.create(config.templateData, config.orientation);
            videoContainer.templateLayer = layer;
            if (layer == null) {
                return;
            }
            BaseFullscreenContainer.ContainerCallback callback = videoContainer.containerCallback;
            try {
                layer.callback = callback;
                int orientation = config.orientation;
                // Orientation 2 is treated as landscape, matching the landscape layout choice in
                // buildStyleConfig.
                layer.landscape = orientation == 2;
                int layoutId = layer.getLayoutId(orientation);
                LayoutInflater.from(overlay.getContext()).inflate(layoutId, overlay, true);
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorMessageFormatter.format("    >> [BaseDualOrientationTemplateLayer] init Failed: ", e));
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    "    >> [FullScreenVideoContainer] inflateTemplateOverlay Failed: " + e);
        }
    }
    
    private FullscreenContainerInitConfig buildStyleConfig(AdResponse response) {
        // Portrait orientation 1 and the default template ID are the fallbacks in case reading the
        // response fails early.
        int ort = 1;
        TemplateData tempData = null;
        int adTemplateId = HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
        TemplateStyles config = null;
        FullscreenContainerInitConfig.CtaConfig cta = null;
        int tempBodyId = -1;
        int tempTopId = -1;

        try {
            // 1. 获取方向
            ort = response.getOrt();
            if (response.getTemplateData() != null) {
                // The response's template ID and orientation are copied into the template data so
                // the layer factory and layer see the same values.
                response.getTemplateData().setAdTemplateId(response.getAdTemplateId());
                response.getTemplateData().setOrt(ort);
            }
            tempData = response.getTemplateData();
            
            // 2. 设置 Button Animation Type
            try {
                if (tempData != null) {
                    tempData.setButtonAnimationType(SettingManager.instance.getUnitConfig(AdConfig.fromValue(response.getAdType()), response.getAdUnitId()).buttonAnimationType);
                }
            } catch (Exception ignored) {
            }

            // 3. 处理观看广告文案
            applyWatchingAdText(response);

            // 4. 设置 accessory 类型
            try {
                if (tempData != null) {
                    tempData.setAccessoryType(com.vallania.sdk.base.common.setting.SettingManager.instance.getUnitConfig(
                        com.vallania.sdk.base.common.AdConfig.fromValue(response.getAdType()), 
                        response.getAdUnitId()).accessoryType);
                }
            } catch (Exception ignored) {
            }
            
            // 根据方向选择容器布局与屏幕方向（0 = 横屏，1 = 竖屏）
            switch (ort) {
                case 2:
                    // For example, ort 2 gives the landscape body layout with screen orientation
                    // 0, while ort 1 or any other value gives the vertical layout with 1.
                    tempBodyId = R.layout.activity_zm_video_land_scape;
                    tempTopId = 0;
                    break;
                default:
                    tempBodyId = R.layout.activity_zm_video_vertical;
                    tempTopId = 1;
                    break;
            }

            // 5. 构建 CTA 配置
            cta = null;
            AdJsonBody body = response.getAdJsonBody();
            // A CTA is built only when the body has a non-empty icon URL; otherwise ctaConfig
            // stays null and no CTA data reaches the layer.
            if (body != null && !TextUtils.isEmpty(body.getIconUrl())) {
                cta = new FullscreenContainerInitConfig.CtaConfig(
                        body.getTitle(),
                        body.getDescription(),
                        body.getCtaText(),
                        body.getIconUrl(),
                        body.getImageUrl(),
                        body.getAppRating(),
                        body.getDownloadCounbt(),
                        body.getUserReviews());
            }

            // 6. 获取模板样式（按样式 ID 查找，否则使用默认样式）
            TemplateStyleManager styleManager = TemplateStyleManager.instance;
            String styleIdString = response.getTemplateStyleId();
            config = null;
            // The style ID looks up a preset in the manager's map; an empty ID or an unknown one
            // falls through to the default style.
            if (!TextUtils.isEmpty(styleIdString)) {
                TemplateStyles preset = (TemplateStyles) styleManager.styleMap.get(styleIdString);
                if (preset != null) {
                    config = preset.copy();
                }
            }
            if (config == null) {
                TemplateStyles defaultStyles = (TemplateStyles) styleManager.defaultStyle.get();
                // The config holds the result of copy() on the preset or default style, or a fresh
                // TemplateStyles when the manager has neither.
                config = defaultStyles != null ? defaultStyles.copy() : new TemplateStyles();
            }

            // 7. 验证模板 ID
            adTemplateId = validateTemplateId(response);

            // 8. 构建 Builder
            FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
            builder.orientation = ort;
            builder.templateData = tempData;
            builder.adTemplateId = adTemplateId;
            builder.templateStyles = config;
            builder.layoutId = tempBodyId;
            builder.screenOrientation = tempTopId;
            builder.rewardAd = response.isRewardAdType();
            builder.ctaConfig = cta;
            builder.closeConfig = buildCloseConfigMap(response);

            return new FullscreenContainerInitConfig(builder);
        } catch (Exception e) {
            // Any unguarded failure in the steps above returns null, and initViews reports that as
            // a null config.
            return null;
        }
    }

    public static void applyWatchingAdText(AdResponse response) {
        try {
             TemplateData tempData = response.getTemplateData();
            if (tempData != null) {
                // Interstitial video is checked first, so a response matching both types gets the
                // interstitial text.
                if (response.isInterstitialVideoType()) {
                    SettingContainerConfig containerConfig = SettingsManager.instance.getFormatConfig(AdConfig.INTERSTITIAL);
                    SettingDefaults defaults = null;
                    if (containerConfig != null) {
                        // A format config without defaults, or no format config at all, falls back
                        // to SettingDefaults.DEFAULT.
                        defaults = containerConfig.defaults != null ? containerConfig.defaults : SettingDefaults.DEFAULT;
                    }
                    if (defaults == null) {
                        defaults = SettingDefaults.DEFAULT;
                    }
                    tempData.setWatchingAdText(defaults.watchingAdText);
                } else if (response.isRewardAdType()) {
                    // Responses that are neither interstitial video nor reward keep whatever
                    // watching-ad text the template data already had.
                    tempData.setWatchingAdText(SettingsManager.instance.getRewardConfig().watchingAdText);
                }
            }
        } catch (Exception e2) {
            // Ignore
        }
    }
    
    /**
     * Only IDs 1200 to 1210 are kept, and anything else maps to the default template ID.
     */
    private int validateTemplateId(AdResponse response) {
        int adTemplateId = response.getAdTemplateId();
        
        switch (adTemplateId) {
            case 1200:
            case 1201:
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
            case 1210:
             // 1201-1203 需要模板数据，否则回退到 1200
             if ((adTemplateId != 1201 && 
                    adTemplateId != 1202 && 
                    adTemplateId != 1203) || 
                    response.getTemplateData() != null) {
                break;
            }
            default:
                return HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
        }
        return adTemplateId;
    }

    public static HashMap buildCloseConfigMap(AdResponse response) {
        HashMap<String, Object> closeDataMap = new HashMap<>();
        if (response == null) {
            return closeDataMap;
        }
        try {
            SettingUnitConfig config = SettingManager.instance.getUnitConfig(
                    AdConfig.fromValue(response.getAdFormat()),
                    response.getAdUnitId());
            // Response values above -100 take priority over the unit config; for example, a
            // response count of 0 is kept, while -100 or lower takes config.closeBtClickCount.
            closeDataMap.put("closeBtClickCount",
                    response.getCloseBtClickCount() > -100
                            ? response.getCloseBtClickCount()
                            : config.closeBtClickCount);
            closeDataMap.put("closeBtHotspot",
                    response.getCloseBtHotspot() > -100
                            ? response.getCloseBtHotspot()
                            : config.closeBtHotspot);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> initConfigData Failed: ", e));
        }
        return closeDataMap;
    }
}

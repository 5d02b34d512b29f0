/*
 * Builds a fullscreen video ad from an AdResponse and then wires it into the container's activity.
 * initViews first calls initConfigData. That step writes template id, orientation, button
 * animation, watching-ad text and accessory values onto the response's TemplateData. It also picks
 * the layout, screen orientation, template id and whether the cached hybrid (H5) template is used.
 * Then it stores that config on the container, inflates the layout into the activity root, finds
 * the overlay's child views, and hides controls according to the reward and hybrid stable-mode
 * flags. Finally it attaches the template layer and binder. applyWatchingAdText and
 * buildCloseSettings are static helpers that feed the config.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.HttpStatusMessages;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettingManager;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.model.AdSettingModel;
import com.vallania.sdk.base.common.setting.model.AdStyleSetting;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.common.view.click.ClickDelegate;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.AdJsonBody;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.template.TemplateIdResolver;
import com.vallania.sdk.flow.components.video.template.TemplateLayer;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridFallbackTracker;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridResourceCache;
import com.vallania.sdk.flow.components.video.template.hybrid.HybridTemplateRules;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;
import com.vallania.sdk.flow.context.ComponentContext;
import com.dravivan.sdk.ad.video.VideoLogFormatter;

import java.io.File;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * 全屏视频播放策略
 */
public final class FullscreenVideoStrategy implements AdContainerStrategy {
    
    /**
     * Every decision in initConfigData reads this response, and that method also writes to it,
     * since the response's TemplateData gets the template id, orientation, animation, watching
     * text and accessory values.
     */
    public final AdResponse adResponse;
    /**
     * May be null; then no template style is read and fallback reports get a null context.
     */
    public final ComponentContext context;
    
    public FullscreenVideoStrategy(AdResponse adResponse, ComponentContext context) {
        this.adResponse = adResponse;
        this.context = context;
    }
    
    /**
     * Accepts only fullscreen video containers; a null response or a banner video response makes
     * it return false.
     */
    @Override
    public final boolean canHandle(IAdContainer container) {
        return container instanceof FullScreenVideoContainer 
                && adResponse != null 
                && !adResponse.isBannerVideoAdType();
    }
    
    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause. Any failure
     * while building the config shows up only as "FullscreenContainerInitConfig is null", because
     * initConfigData swallows the real cause.
     */
    @Override
    @SneakyThrows
    public final void initViews(IAdContainer container) {
        if (!(container instanceof FullScreenVideoContainer)) {
            throw new IllegalArgumentException("Container must be FullScreenVideoContainer");
        }

        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        FullscreenContainerInitConfig initConfigData = initConfigData();
        FullScreenVideoContainer fullScreenContainer = (FullScreenVideoContainer) container;
        if (initConfigData == null) {
            throw new Exception("FullscreenContainerInitConfig is null");
        }

        try {
            // The config is stored and the CTA popup initialized before any view work, so both are
            // already in place if inflation later fails.
            fullScreenContainer.initConfig = initConfigData;
            fullScreenContainer.ctaPopup.init(fullScreenContainer.activity, initConfigData);
            ViewGroup rootLayout = fullScreenContainer.activity.rootLayout;
            // Clearing the activity root means a repeated call replaces the ad layout rather than
            // stacking a second copy.
            rootLayout.removeAllViews();
            Activity activity = fullScreenContainer.activity;
            if (activity != null) {
                activity.setRequestedOrientation(initConfigData.requestedOrientation);
            }
            // layoutResId is one of the two orientation layouts chosen in initConfigData; it is
            // inflated without a parent and added by hand two steps later.
            View rootView = fullScreenContainer.activity.getLayoutInflater().inflate(initConfigData.layoutResId, null);
            fullScreenContainer.adView = rootView;
            if (rootView == null) {
                throw new Exception("temp view is null");
            }
            rootLayout.addView(rootView);
            // From here on the container's rootLayout field means the template_overlay frame
            // inside the ad view, not the activity root cleared above. The overlay must be
            // inflated (next line) before the lookups that follow search it.
            fullScreenContainer.rootLayout = (FrameLayout) fullScreenContainer.adView.findViewById(R.id.template_overlay);
            fullScreenContainer.loadingContainer = (FrameLayout) fullScreenContainer.adView.findViewById(R.id.view_loading_container);
            fullScreenContainer.inflateTemplateOverlay(initConfigData, fullScreenContainer.rootLayout);

            FrameLayout overlay = fullScreenContainer.rootLayout;
            // Each lookup yields null when the overlay frame is missing, which is why every use of
            // these fields below is null-checked.
            fullScreenContainer.videoContainer = overlay != null
                    ? (FrameLayout) overlay.findViewById(R.id.container_video_view) : null;
            ClickImageView closeButton = overlay != null
                    ? (ClickImageView) overlay.findViewById(R.id.ad_close) : null;
            fullScreenContainer.countdownText = overlay != null
                    ? (TextView) overlay.findViewById(R.id.tv_count) : null;
            fullScreenContainer.rewardTimeText = overlay != null
                    ? (TextView) overlay.findViewById(R.id.tvRewardTime) : null;
            fullScreenContainer.volumeIcon = overlay != null
                    ? (ImageView) overlay.findViewById(R.id.ic_volume) : null;
            fullScreenContainer.volumeLayout = overlay != null
                    ? overlay.findViewById(R.id.volume_fra) : null;
            fullScreenContainer.progressBar = overlay != null
                    ? (ProgressBar) overlay.findViewById(R.id.video_progress) : null;
            fullScreenContainer.brandIcon = overlay != null
                    ? (ImageView) overlay.findViewById(R.id.vallania_icon) : null;
            fullScreenContainer.disclaimerMenu = overlay != null
                    ? overlay.findViewById(R.id.disclaimerMenu) : null;
            View root = fullScreenContainer.adView;
            // Unlike the controls above, the disclaimer is searched in the whole ad view rather
            // than only the overlay.
            fullScreenContainer.disclaimerView = root != null
                    ? (DisclaimerView) root.findViewById(R.id.disclaimerLayout) : null;

            // The close button starts hidden and gets a click delegate built from the config's
            // click settings; the field is assigned even when no button was found.
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
                closeButton.setClickDelegate(ClickDelegate.createFromSettings(initConfigData.clickConfig));
            }
            fullScreenContainer.closeButton = closeButton;

            // Reward ads hide both the countdown and the reward-time label and clear the label's
            // text. Other ads hide only the reward-time label and leave the countdown as inflated.
            if (initConfigData.rewardAdType) {
                if (fullScreenContainer.countdownText != null) {
                    fullScreenContainer.countdownText.setVisibility(View.GONE);
                }
                if (fullScreenContainer.rewardTimeText != null) {
                    fullScreenContainer.rewardTimeText.setVisibility(View.GONE);
                    fullScreenContainer.rewardTimeText.setText("");
                }
            } else {
                if (fullScreenContainer.rewardTimeText != null) {
                    fullScreenContainer.rewardTimeText.setVisibility(View.GONE);
                }
            }

            // The template layer is first attached to the video frame, then its fields are bound
            // onto the overlay; each step is skipped when the template or its target frame is
            // null.
            TemplateLayer templateLayer = fullScreenContainer.template;
            if (templateLayer != null) {
                FrameLayout videoViewContainer = fullScreenContainer.videoContainer;
                if (videoViewContainer != null) {
                    templateLayer.attachTo(videoViewContainer);
                }
            }
            TemplateLayer overlayLayer = fullScreenContainer.template;
            if (overlayLayer != null) {
                FrameLayout templateOverlay = fullScreenContainer.rootLayout;
                if (templateOverlay != null) {
                    overlayLayer.bindTemplateFields(templateOverlay, initConfigData);
                }
            }

            // The binder is set as the style applier's listener before applyTemplateStyles runs,
            // so it is already in place when the styles are applied.
            fullScreenContainer.styleApplier.applier.listener = fullScreenContainer.templateBinder;
            fullScreenContainer.applyTemplateStyles(initConfigData);

            // 稳定模式的 H5 模板自行渲染这些控件
            if (initConfigData.hybridStableMode) {
                // hybridStableMode in the config is true only when the hybrid template was also
                // chosen, so these native controls are hidden only in that case.
                if (fullScreenContainer.volumeLayout != null) {
                    fullScreenContainer.volumeLayout.setVisibility(View.GONE);
                }
                if (fullScreenContainer.volumeIcon != null) {
                    fullScreenContainer.volumeIcon.setVisibility(View.GONE);
                }
                if (fullScreenContainer.progressBar != null) {
                    fullScreenContainer.progressBar.setVisibility(View.GONE);
                }
                if (fullScreenContainer.videoContainer != null) {
                    fullScreenContainer.videoContainer.setVisibility(View.GONE);
                }
                if (fullScreenContainer.countdownText != null) {
                    fullScreenContainer.countdownText.setVisibility(View.GONE);
                }
                if (fullScreenContainer.rewardTimeText != null) {
                    fullScreenContainer.rewardTimeText.setVisibility(View.GONE);
                }
            }

            // The binder is attached only when a template exists. It gets the video frame, the
            // whole ad view and the overlay, any of which may be null.
            if (fullScreenContainer.template != null) {
                fullScreenContainer.templateBinder.attach(fullScreenContainer.videoContainer,
                        fullScreenContainer.adView, fullScreenContainer.rootLayout);
            }
            // Insets are applied last, after every view above has been found and shown or hidden.
            fullScreenContainer.applyTopBarInsets();
        } catch (Exception e) {
            // The failure is logged and then rethrown, so the caller still sees it.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.append("    >> [FullScreenVideoContainer] initViews Failed: ", e));
            throw e;
        }
    }

    /**
     * Builds the config from the response, ad-unit settings and component context. Any exception,
     * including a failed cast of the context's template style, makes it return null, and initViews
     * turns that null into an error.
     */
    private FullscreenContainerInitConfig initConfigData() {
        FullscreenContainerInitConfig initConfig;
        try {
            int orientation = adResponse.getOrt();

            // The response's template id and orientation are copied onto TemplateData so that the
            // template data carries them.
            if (adResponse.getTemplateData() != null) {
                adResponse.getTemplateData().setAdTemplateId(adResponse.getAdTemplateId());
                adResponse.getTemplateData().setOrt(orientation);
            }
            // Each settings lookup has its own try, so a failure skips only that one field (the
            // button animation here, the accessory below) and the config is still built.
            try {
                TemplateData templateData = adResponse.getTemplateData();
                if (templateData != null) {
                    templateData.setButtonAnimationType(AdSettings.INSTANCE.getAdUnitSetting(AdType.fromValue(adResponse.getAdType()), adResponse.getAdUnitId()).ctaButtonAnimation);
                }
            } catch (Exception ignored) {
            }

            applyWatchingAdText(adResponse);

            try {
                TemplateData templateData = adResponse.getTemplateData();
                if (templateData != null) {
                    templateData.setAccessoryType(AdSettings.INSTANCE.getAdUnitSetting(AdType.fromValue(adResponse.getAdType()), adResponse.getAdUnitId()).accessoryId);
                }
            } catch (Exception ignored) {
            }

            // 根据旋转方向获取对的根布局
            int overlayLayoutResId;
            int requestedOrientation;
            // An orientation value of 2 selects the landscape layout and landscape lock. Any other
            // value, including 0, falls through to portrait.
            if (orientation == 2) {// 横屏
                overlayLayoutResId = R.layout.activity_zm_video_land_scape;
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            } else {// 竖屏
                overlayLayoutResId = R.layout.activity_zm_video_vertical;
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }

            FullscreenContainerInitConfig.CtaConfig ctaConfig = null;
            // 从response里获取ca数据集合
            AdJsonBody jsonBody = adResponse.getJsonBody();
            // Both CTA configs stay null when the response has no JSON body. The popup config
            // carries only the title, description, CTA text and icon.
            if (jsonBody != null) {
                ctaConfig = new FullscreenContainerInitConfig.CtaConfig(
                        jsonBody.getTitle(),
                        jsonBody.getDescription(),
                        jsonBody.getCtaText(),
                        jsonBody.getIconUrl(),
                        jsonBody.getImageUrl(),
                        jsonBody.getAppRating(),
                        jsonBody.getDownloadCounbt(),
                        jsonBody.getUserReviews()
                );
            }

            FullscreenContainerInitConfig.CtaPopConfig ctaPopConfig = null;
            // 从response里获取ca数据集合(用于安装弹窗)
            if (jsonBody != null) {
                ctaPopConfig = new FullscreenContainerInitConfig.CtaPopConfig(
                        jsonBody.getTitle(),
                        jsonBody.getDescription(),
                        jsonBody.getCtaText(),
                        jsonBody.getIconUrl()
                );
            }

            // 获取模板样式（从 ComponentContext 中获取）
            TemplateStyle templateStyle = (context == null) ? null : (TemplateStyle) context.get("template_style");

            int responseTemplateIdForLayout = adResponse.getAdTemplateId();
            boolean hasTemplateLayerData = adResponse.getTemplateData() != null;
            HybridTemplate hybridTemplate = adResponse.getHybridTemplate();
            // Inclusive range check: 12990001 and 12999999 are in the slot, while 12989999 and
            // 13000000 are not.
            boolean hybridSlot = responseTemplateIdForLayout >= 12990001
                    && responseTemplateIdForLayout <= 12999999;
            boolean hybridStableMode = HybridTemplateRules.isHybridTemplate(adResponse);
            // H5 资源已缓存时才可直接使用 hybrid 模板
            boolean canUseHybridTemplate = false;
            // The hybrid template can be used directly only if it is valid and its non-empty zip
            // URL already maps to a file in the resource cache; an empty URL counts as not cached.
            if (hybridTemplate != null && hybridTemplate.isValid()) {
                HybridResourceCache resourceCache = HybridResourceCache.INSTANCE;
                String htmlZipUrl = hybridTemplate.htmlZipUrl;
                File cachedFile = TextUtils.isEmpty(htmlZipUrl) ? null : resourceCache.cache.get(htmlZipUrl);
                canUseHybridTemplate = cachedFile != null;
            }

            int templateId;
            boolean useHybridTemplate = false;
            // Stable mode inside the slot uses the hybrid path with the response id. A valid but
            // uncached template falls back to resolveTemplateId with its default id. A missing or
            // invalid template falls back with its default id or DEFAULT_DEF_TEMPLATE_ID. Ids
            // outside the slot resolve from the response id. Example: id 12990005 with a valid
            // template whose zip is not cached gives resolveTemplateId(hasTemplateLayerData,
            // defId) plus a fallback report.
            if (hybridSlot && hybridStableMode) {
                useHybridTemplate = true;
                templateId = responseTemplateIdForLayout;
            } else if (hybridSlot && hybridTemplate != null && hybridTemplate.isValid()) {
                if (canUseHybridTemplate) {
                    useHybridTemplate = true;
                    templateId = responseTemplateIdForLayout;
                } else {
                    templateId = TemplateIdResolver.resolveTemplateId(hasTemplateLayerData, hybridTemplate.getDefTemplateId());
                    fallbackToDefaultTemplate(hybridTemplate, templateId);
                }
            } else if (hybridSlot) {
                int defTemplateId = hybridTemplate != null ? hybridTemplate.getDefTemplateId() : HybridTemplate.DEFAULT_DEF_TEMPLATE_ID;
                templateId = TemplateIdResolver.resolveTemplateId(hasTemplateLayerData, defTemplateId);
                fallbackToDefaultTemplate(hybridTemplate, templateId);
            } else {
                templateId = TemplateIdResolver.resolveTemplateId(hasTemplateLayerData, responseTemplateIdForLayout);
            }

            // 创建公共配置
            FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
            builder.orientation = orientation;
            builder.templateData = adResponse.getTemplateData();
            builder.templateId = templateId;
            builder.templateStyle = templateStyle;
            builder.ctaStyle = templateStyle; // the name the CTA popup and the hybrid template read
            builder.layoutResId = overlayLayoutResId;
            builder.requestedOrientation = requestedOrientation;
            builder.rewardAdType = adResponse.isRewardAdType();
            builder.ctaConfig = ctaConfig;
            builder.ctaPopConfig = ctaPopConfig;
            // The hybrid template and the response serialized as JSON are passed only when the
            // hybrid path was chosen; otherwise both are null.
            builder.hybridTemplate = useHybridTemplate ? hybridTemplate : null;
            builder.hybridAdDataJson = useHybridTemplate ? AdResponse.toJsonString(adResponse) : null;
            builder.adUnitId = adResponse.getAdUnitId();
            builder.adType = AdType.fromValue(adResponse.getAdType());
            // The stable flag from the rules survives only on the hybrid path. For example, an id
            // of 100 that the rules mark as stable still yields false here, so initViews hides
            // nothing for it.
            builder.hybridStableMode = useHybridTemplate && hybridStableMode;
            builder.extras = buildCloseSettings(adResponse);
            initConfig = new FullscreenContainerInitConfig(builder);

        } catch (Exception e) {
            return null;
        }
        return initConfig;
    }

    /**
     * Logs why the default template replaced the hybrid one. A null template is only logged, and
     * the method returns. An invalid or not-yet-cached template is also reported through
     * HybridFallbackTracker with the fixed code and message below. When called from
     * initConfigData, a valid template always produces the H5-not-ready message.
     */
    public final void fallbackToDefaultTemplate(HybridTemplate hybridTemplate, int templateId) {
        if (hybridTemplate == null) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, HttpStatusMessages.concat(templateId, "    >> [HybridTemplate] cta_template absent, fallback to def_id template "));
            return;
        }
        if (!hybridTemplate.isValid()) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, HttpStatusMessages.concat(templateId, "    >> [HybridTemplate] cta_template invalid, fallback to def_id template "));
        } else {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, HttpStatusMessages.concat(templateId, "    >> [HybridTemplate] H5 not ready, fallback to def_id template "));
        }
        HybridFallbackTracker.reportFallback(
                context,
                adResponse,
                10000,
                "Empty hybrid_template.html");
    }

    /**
     * Nothing is set when TemplateData is missing. The interstitial check comes first, so a
     * response that is both interstitial and reward gets the interstitial text. Other ad types are
     * left untouched, and any exception, including one from a null response, is swallowed.
     */
    public static void applyWatchingAdText(AdResponse adResponse) {
        try {
            TemplateData templateData = adResponse.getTemplateData();
            if (templateData == null) {
                return;
            }
            if (adResponse.isInterstitialVideoType()) {
                AdSettingModel settingModel = AdSettingManager.INSTANCE.getSettingModel(AdType.INTERSTITIAL);
                AdStyleSetting style = settingModel != null ? settingModel.interstitialSetting : null;
                // When the interstitial model or its style setting is absent, the text comes from
                // AdStyleSetting.DEFAULT.
                if (style == null) {
                    style = AdStyleSetting.DEFAULT;
                }
                templateData.setWatchingAdText(style.watchingAdText);
            } else if (adResponse.isRewardAdType()) {
                templateData.setWatchingAdText(AdSettingManager.INSTANCE.getRewardSetting().watchingAdText);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Always returns a map, empty for a null response. The ad-unit setting is looked up by ad
     * format here, whereas the other lookups in initConfigData use ad type.
     */
    public static HashMap buildCloseSettings(AdResponse adResponse) {
        HashMap<String, Object> map = new HashMap<>();
        if (adResponse == null) {
            return map;
        }
        try {
            AdUnitSetting setting = AdSettings.INSTANCE.getAdUnitSetting(AdType.fromValue(adResponse.getAdFormat()), adResponse.getAdUnitId());
            // A response value above -100 wins; otherwise the ad-unit setting supplies it.
            // Example: 3 from the response gives 3, while -100 gives setting.closeBtClickCount.
            // The setting is read only when falling back.
            int backgroundMaskCloseCount = adResponse.getCloseBtClickCount() > -100
                    ? adResponse.getCloseBtClickCount()
                    : setting.closeBtClickCount;
            map.put("closeBtClickCount", backgroundMaskCloseCount);
            int backgroundMaskTapEnabled = adResponse.getCloseBtHotspot() > -100
                    ? adResponse.getCloseBtHotspot()
                    : setting.closeBtHotspot;
            map.put("closeBtHotspot", backgroundMaskTapEnabled);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.append("    >> initConfigData Failed: ", e));
        }
        return map;
    }
}

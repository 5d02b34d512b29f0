/*
 * Prepares a fullscreen video container inside an Activity for any response that is not a banner
 * video. initContainer enriches the response's template data with template id, orientation, button
 * animation type, watching text and accessory type. It picks a portrait or landscape layout from
 * the orientation and builds a FullscreenContainerInitConfig holding optional CTA data and the
 * close-button map from buildConfigMap. It then swaps the host's content for the inflated layout,
 * requests the matching orientation, binds the container's views and sets up either the template
 * overlay or the CTA. A missing config or any view setup error is thrown to the caller.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.AdSettingsHolder;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.model.AdSetting;
import com.vallania.sdk.base.common.setting.model.AdTypeSetting;
import com.vallania.sdk.base.common.setting.model.AdUiSettings;
import com.vallania.sdk.base.common.view.click.ClickDelegate;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.ads.banner.BannerLogFormatter;

import java.util.HashMap;

import org.json.JSONObject;

import lombok.SneakyThrows;

/**
 * FullScreen Video 類型的初始化策略
 */
public final class FullScreenVideoStrategy implements ContainerStrategy {

    /**
     * Response supplying template data, orientation, JSON body and settings keys; its template
     * data is modified in place during initContainer.
     */
    public final AdResponse adResponse;


    public FullScreenVideoStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        // Banner video responses are refused here, and a null response is refused before its type
        // is queried.
        return container instanceof FullScreenVideoContainer
                && adResponse != null
                && !adResponse.isBannerVideoAdType();
    }

    @Override
    @SneakyThrows
    public void initContainer(IAdContainer container) {
        if (!(container instanceof FullScreenVideoContainer)) {
            throw new IllegalArgumentException("Container must be FullScreenVideoContainer");
        }
        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        FullScreenVideoContainer fullScreenVideoContainer = (FullScreenVideoContainer) container;
        FullscreenContainerInitConfig config = null;
        try {
            // Orientation code that selects the layout below and is copied into the template data.
            int ort = adResponse.getOrt();

            if (adResponse.getTemplateData() != null) {
                // The template data is changed on the response itself, so later readers of the
                // response see the id and orientation too.
                adResponse.getTemplateData().setAdTemplateId(adResponse.getAdTemplateId());
                adResponse.getTemplateData().setOrt(ort);
            }

            try {
                TemplateData templateData = adResponse.getTemplateData();
                if (templateData != null) {
                    AdSettings cm = SettingManager.INSTANCE;
                    String adt = adResponse.getAdType();
                    AdType at = AdType.INTERSTITIAL;
                    // Maps the ad type string to a settings type: "banner-video" or "banner" to
                    // BANNER, "native-image" or "native-video" to NATIVE, "reward" to
                    // REWARDED_VIDEO, and anything else, null included, to INTERSTITIAL; for
                    // example "reward" reads the REWARDED_VIDEO setting of this ad unit.
                    if ("banner-video".equals(adt) || "banner".equals(adt)) {
                        at = AdType.BANNER;
                    } else if ("native-image".equals(adt) || "native-video".equals(adt)) {
                        at = AdType.NATIVE;
                    } else if ("reward".equals(adt)) {
                        at = AdType.REWARDED_VIDEO;
                    }
                    templateData.setButtonAnimationType(cm.getAdSetting(at, adResponse.getAdUnitId()).buttonAnimationType);
                }
            } catch (Exception e) {}
            // Resolve watching text
            applyWatchingText(adResponse);

            // Same ad type mapping as above, this time copying the accessory type; a failure here
            // leaves the accessory type unset without undoing the button animation already
            // applied.
            try {
                TemplateData templateData = adResponse.getTemplateData();
                if (templateData != null) {
                    AdSettings cm = SettingManager.INSTANCE;
                    String adt = adResponse.getAdType();
                    AdType at = AdType.INTERSTITIAL;
                    if ("banner-video".equals(adt) || "banner".equals(adt)) {
                        at = AdType.BANNER;
                    } else if ("native-image".equals(adt) || "native-video".equals(adt)) {
                        at = AdType.NATIVE;
                    } else if ("reward".equals(adt)) {
                        at = AdType.REWARDED_VIDEO;
                    }
                    templateData.setAccessoryType(cm.getAdSetting(at, adResponse.getAdUnitId()).accessoryType);
                }
            } catch (Exception e) {
            }

            // 动态决定布局
            final int fullScreenLayoutRes;
            final int orientation;
            // Only 2 selects the landscape layout and orientation; 1 and every other value, such
            // as 0, fall back to the vertical layout in portrait.
            switch (ort) {
                case 1:
                    fullScreenLayoutRes = R.layout.activity_zm_video_vertical;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case 2:
                    fullScreenLayoutRes = R.layout.activity_zm_video_land_scape;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    fullScreenLayoutRes = R.layout.activity_zm_video_vertical;
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            try {
                FullscreenContainerInitConfig.CtaConfig ctaConfig = null;
                JSONObject json = adResponse.getJsonBody();
                // CTA data is collected only when the JSON carries a non-empty icon_url; the other
                // fields may be empty strings, since optString returns "" for missing keys.
                if (json != null) {
                    String iconUrl = json.optString("icon_url");
                    if (!TextUtils.isEmpty(iconUrl)) {
                        ctaConfig = new FullscreenContainerInitConfig.CtaConfig(
                                json.optString("title"),
                                json.optString("description"),
                                json.optString("cta_text"),
                                iconUrl,
                                json.optString("image_url")
                        );
                    }
                }
                FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
                builder.ort = ort;
                builder.templateData = adResponse.getTemplateData();
                builder.layoutRes = fullScreenLayoutRes;
                builder.orientation = orientation;
                builder.isReward = adResponse.isRewardAdType();
                builder.ctaConfig = ctaConfig;
                // The close-button map is keyed by the ad format, not by the ad type string used
                // for the template settings above.
                builder.configMap = buildConfigMap(adResponse);
                config = new FullscreenContainerInitConfig(builder);
            } catch (Exception ignored) {
            }
        } catch (Exception e) {}


        // Any exception while building the config is swallowed above and leaves config null, which
        // becomes this failure so no views are set up without a config.
        if (config == null) {
            throw new Exception("FullscreenContainerInitConfig is null");
        }

        try {
            // Stored before any view work, so the config stays on the container even if inflation
            // fails below.
            fullScreenVideoContainer.initConfig = config;
            final ViewGroup view = fullScreenVideoContainer.host.contentLayout;
            view.removeAllViews();
            if (fullScreenVideoContainer.host != null) {
                // 横竖屏逻辑
                fullScreenVideoContainer.host.setRequestedOrientation(config.orientation);
            }

            // The host must be an Activity; a failed cast is logged and rethrown below. The layout
            // inflated here is the one chosen from the orientation earlier.
            View tempView = ((android.app.Activity) fullScreenVideoContainer.host).getLayoutInflater().inflate(config.layoutRes, null);
            // contentView is assigned before the null check, so a null inflation result is still
            // stored when the exception is thrown.
            fullScreenVideoContainer.contentView = tempView;

            if (tempView == null) {
                throw new Exception("temp view is null");
            }
            view.addView(tempView);

            // Each lookup returns null if the chosen layout lacks the id; only the close button,
            // count text and reward time text are null-checked below.
            fullScreenVideoContainer.templateOverlay = fullScreenVideoContainer.contentView.findViewById(R.id.template_overlay);
            fullScreenVideoContainer.videoContainer = fullScreenVideoContainer.contentView.findViewById(R.id.container_video_view);
            fullScreenVideoContainer.loadingContainer = fullScreenVideoContainer.contentView.findViewById(R.id.view_loading_container);

            ClickImageView rvClose = fullScreenVideoContainer.contentView.findViewById(R.id.ad_close);
            fullScreenVideoContainer.countText = fullScreenVideoContainer.contentView.findViewById(R.id.tv_count);
            fullScreenVideoContainer.rewardTimeText = fullScreenVideoContainer.contentView.findViewById(R.id.tvRewardTime);
            fullScreenVideoContainer.volumeIcon = fullScreenVideoContainer.contentView.findViewById(R.id.ic_volume);
            fullScreenVideoContainer.volumeFrame = fullScreenVideoContainer.contentView.findViewById(R.id.volume_fra);
            fullScreenVideoContainer.progressBar = fullScreenVideoContainer.contentView.findViewById(R.id.video_progress);
            fullScreenVideoContainer.logoIcon = fullScreenVideoContainer.contentView.findViewById(R.id.vallania_icon);
            fullScreenVideoContainer.disclaimerMenu = fullScreenVideoContainer.contentView.findViewById(R.id.disclaimerMenu);
            fullScreenVideoContainer.disclaimerLayout = fullScreenVideoContainer.contentView.findViewById(R.id.disclaimerLayout);


            // Close button starts hidden
            if (rvClose != null) {
                rvClose.setVisibility(View.GONE);
                ClickDelegate delegate = ClickDelegate.fromSettings(config.configMap);
                rvClose.setClickDelegate(delegate);
            }
            fullScreenVideoContainer.closeButton = rvClose;

            // Reward ads swap the countdown for the reward timer, which starts visible with empty
            // text.
            if (config.isReward) {
                if (fullScreenVideoContainer.countText != null) {
                    fullScreenVideoContainer.countText.setVisibility(View.GONE);
                }
                if (fullScreenVideoContainer.rewardTimeText != null) {
                    fullScreenVideoContainer.rewardTimeText.setVisibility(View.VISIBLE);
                    fullScreenVideoContainer.rewardTimeText.setText("");
                }
            }

            // Template data takes priority: the CTA is set up only when there is no template and a
            // CTA config exists, and with neither nothing is added.
            if (config.templateData != null) {
                fullScreenVideoContainer.setupTemplate(config, fullScreenVideoContainer.templateOverlay);
            } else if (config.ctaConfig != null) {
                fullScreenVideoContainer.setupCta(fullScreenVideoContainer.contentView, config.ctaConfig);
            }
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [FullScreenVideoContainer] initViews Failed: ", ex));
            throw ex;
        }
    }

    /**
     * Builds the close-button map from the click count and hotspot of the setting for the
     * response's format and unit. A null response yields an empty map; a failure is logged and the
     * entries put so far, possibly none, are returned.
     */
    public static HashMap buildConfigMap(AdResponse adRes) {
        HashMap map = new HashMap();
        if (adRes == null) return map;
        try {
            AdSettings cm = SettingManager.INSTANCE;
            String unitId = adRes.getAdUnitId();
            AdType adType = AdType.fromFormat(adRes.getAdFormat());
            AdSetting adSetting = cm.getAdSetting(adType, unitId);
            map.put("closeBtClickCount", adSetting.closeBtClickCount);
            map.put("closeBtHotspot", adSetting.closeBtHotspot);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> initConfigData Failed: ", e));
        }
        return map;
    }

    /**
     * Sets the template's watching text from UI settings. Interstitial video responses use the
     * INTERSTITIAL type's UI settings, falling back to AdUiSettings.DEFAULT when the type setting
     * or its UI settings are missing; reward responses use the holder's UI settings. The
     * interstitial check runs first, responses matching neither keep their text, and a null
     * template or any exception leaves the text unchanged.
     */
    public static void applyWatchingText(AdResponse adRes) {
        try {
            TemplateData td = adRes.getTemplateData();
            if (td == null) return;
            if (adRes.isInterstitialVideoType()) {
                AdTypeSetting ts = AdSettingsHolder.INSTANCE.getTypeSetting(AdType.INTERSTITIAL);
                AdUiSettings ui = ts == null ? null : ts.uiSettings;
                if (ui == null) ui = AdUiSettings.DEFAULT;
                td.setWatchingAdText(ui.interstitialWatchingText);
            } else if (adRes.isRewardAdType()) {
                td.setWatchingAdText(AdSettingsHolder.INSTANCE.getUiSettings().rewardWatchingText);
            }
        } catch (Exception ignored) {
        }
    }
}

/*
 * Prepares a fullscreen banner container, hosted in an Activity, for interstitial responses. It
 * reads the close-button click count and hotspot from the ad setting of the response's ad unit
 * into a config map and wraps the map in a FullscreenContainerInitConfig. It then replaces the
 * host's content layout with a freshly inflated layout. The WebView holder, loading holder, safety
 * and ad icons and close button of that layout are stored on the container, and the video-only
 * frames are hidden. The close button starts hidden, with a click delegate built from the map.
 * Settings failures are logged and skipped; view setup failures are logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.SettingManager;
import com.vallania.sdk.base.common.setting.model.AdSetting;
import com.vallania.sdk.base.common.view.click.ClickDelegate;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.banner.FullscreenBannerContainer;
import com.vallania.sdk.ads.banner.BannerLogFormatter;

import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * Fullscreen Banner 類型的初始化策略
 */
public final class FullscreenBannerStrategy implements ContainerStrategy {

    public final AdResponse adResponse;

    public FullscreenBannerStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        // Only interstitial-type responses are accepted; the && order keeps isInterstitialType
        // from being called on a null response.
        return container instanceof FullscreenBannerContainer
                && adResponse != null
                && adResponse.isInterstitialType();
    }

    @Override
    @SneakyThrows
    public void initContainer(IAdContainer container) {
        if (!(container instanceof FullscreenBannerContainer)) {
            throw new IllegalArgumentException("Container must be FullscreenBannerContainer");
        }
        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();

        // If the settings lookup throws partway, the map keeps whatever entries were already put,
        // possibly none, and setup goes on.
        HashMap map = new HashMap();
        try {
            AdSettings cm = SettingManager.INSTANCE;
            String unitId = adResponse.getAdUnitId();
            AdType adType = AdType.fromFormat(adResponse.getAdFormat());
            AdSetting adSetting = cm.getAdSetting(adType, unitId);
            map.put("closeBtClickCount", adSetting.closeBtClickCount);
            map.put("closeBtHotspot", adSetting.closeBtHotspot);
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> initConfigData Failed: ", e));
        }
        builder.configMap = map;
        FullscreenContainerInitConfig config = new FullscreenContainerInitConfig(builder);

        FullscreenBannerContainer fullscreenBannerContainer = (FullscreenBannerContainer) container;
        try {
            final ViewGroup view = fullscreenBannerContainer.host.contentLayout;
            // Clears any earlier content so the new layout becomes the only child.
            view.removeAllViews();
            // Nothing here sets a layout on the builder, so the vertical fullscreen banner layout
            // is used unless the config itself supplies a positive id.
            final int layoutRes = config.layoutRes > 0 ? config.layoutRes : R.layout.activity_zm_fullscreen_banner_vertical;
            // The host must be an Activity; otherwise the cast throws, which is logged and
            // rethrown below. Inflating with a null parent leaves layout params to addView.
            View tempView = ((android.app.Activity) fullscreenBannerContainer.host).getLayoutInflater().inflate(layoutRes, null);

            // 初始化控件
            fullscreenBannerContainer.webViewContainer = tempView.findViewById(R.id.layout_webview_container);
            fullscreenBannerContainer.loadingContainer = tempView.findViewById(R.id.view_loading_container);

            ClickImageView adClose = tempView.findViewById(R.id.ad_close);

            fullscreenBannerContainer.safetyIcon = tempView.findViewById(R.id.img_safety);
            fullscreenBannerContainer.adIcon = tempView.findViewById(R.id.ed_ad_icon);

            // 视频相关控件隐藏
            tempView.findViewById(R.id.count_fra).setVisibility(View.GONE);
            // These two lookups are not null-checked, so the layout must contain both ids or a
            // NullPointerException ends the setup.
            tempView.findViewById(R.id.volume_fra).setVisibility(View.GONE);

            //初始化关闭按钮交互
            if (adClose != null) {
                adClose.setVisibility(View.GONE);
                // The delegate takes the click count and hotspot entries gathered into the config
                // map above.
                ClickDelegate delegate = ClickDelegate.fromSettings(config.configMap);
                adClose.setClickDelegate(delegate);
            }
            // Stored even when null, so users of closeButton must cope with a layout that lacks
            // it.
            fullscreenBannerContainer.closeButton = adClose;
            if (fullscreenBannerContainer.safetyIcon != null) {
                fullscreenBannerContainer.safetyIcon.setVisibility(View.GONE);
            }
            // Added only after every control is bound, so a failure above leaves the content
            // layout empty.
            view.addView(tempView);
        } catch (Exception ex) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    BannerLogFormatter.format("    >> [FullscreenBannerContainer] initViews Failed: ", ex));
            throw ex;
        }
    }
}

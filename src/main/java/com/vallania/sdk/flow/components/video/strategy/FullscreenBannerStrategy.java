/*
 * Builds the views of a FullscreenBannerContainer for an interstitial ad. Close-button click
 * settings come from the response, falling back to per-ad-unit settings, and are wrapped in a
 * FullscreenContainerInitConfig. The activity's root layout is then cleared and refilled with
 * either the config's layout or a default vertical one. Views found in that layout are stored on
 * the container, the close button and end-card image start hidden, and header offsets are applied
 * before the content is added last. initViews checks only the container type and a non-null
 * response, not the interstitial type that canHandle also requires.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.setting.AdSettings;
import com.vallania.sdk.base.common.setting.model.AdUnitSetting;
import com.vallania.sdk.base.common.util.Dips;
import com.vallania.sdk.base.common.util.HeaderViewHelper;
import com.vallania.sdk.base.common.view.click.ClickDelegate;
import com.vallania.sdk.base.common.view.click.ClickImageView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.IAdContainer;
import com.vallania.sdk.flow.components.banner.FullscreenBannerContainer;

import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * 全屏 Banner 容器的初始化策略
 * <p>
 * 封装 {@link com.vallania.sdk.flow.components.banner.FullscreenBannerContainer} 的视图初始化：
 * 组装初始化配置，加载对应布局文件（XML）并绑定容器内部 UI（关闭按钮、容器等）。
 */
public final class FullscreenBannerStrategy implements AdContainerStrategy {

    /**
     * May be null; canHandle then returns false and initViews throws.
     */
    public final AdResponse adResponse;

    public FullscreenBannerStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    @Override
    public boolean canHandle(IAdContainer container) {
        // 仅匹配全屏 Banner 容器且广告为插屏类型
        return container instanceof FullscreenBannerContainer
                && adResponse != null
                && adResponse.isInterstitialType();
    }

    @Override
    @SneakyThrows
    public void initViews(IAdContainer container) {
        if (!(container instanceof FullscreenBannerContainer)) {
            throw new IllegalArgumentException("Container must be FullscreenBannerContainer");
        }

        if (adResponse == null) {
            throw new Exception("adResponse is null, cannot initialize container");
        }

        // 1. 读广告配置，组装 FullscreenContainerInitConfig
        FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
        HashMap<String, Object> configMap = new HashMap<String, Object>();
        try {
            String adUnitId = adResponse.getAdUnitId();
            int adType = adResponse.getAdFormat();
            AdUnitSetting adUnitSetting= AdSettings.INSTANCE.getAdUnitSetting(AdType.fromFormat(adType), adUnitId);
            // A response value greater than -100 wins; otherwise the ad-unit setting is used, so a
            // response count of -100 takes adUnitSetting.closeBtClickCount. Only that fallback
            // branch dereferences adUnitSetting.
            int closeBtnCountDownS = adResponse.getCloseBtClickCount() > -100 ? adResponse.getCloseBtClickCount() : adUnitSetting.closeBtClickCount; // 优先用广告下发值，否则取配置
            int closeBtnX = adResponse.getCloseBtHotspot() > -100 ? adResponse.getCloseBtHotspot() : adUnitSetting.closeBtHotspot; // 优先用广告下发值，否则取配置
            configMap.put("closeBtClickCount", closeBtnCountDownS);
            configMap.put("closeBtHotspot", closeBtnX);
        } catch (Throwable error) {
            // Any Throwable, such as a null unit setting, is logged, and setup continues with
            // whatever entries were put before the failure, possibly none.
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> initConfigData Failed: " , error));
        }

        // The builder always receives this map, which is empty when resolution failed before the
        // first put.
        builder.clickConfig=configMap;
        FullscreenContainerInitConfig containerConfig = new FullscreenContainerInitConfig(builder);

        FullscreenBannerContainer host = (FullscreenBannerContainer) container;
        try {
            //2. 按配置给容器加载对应布局文件
            ViewGroup contentRoot = host.activity.rootLayout;
            // Clears earlier content so that each call leaves only the newly inflated layout in
            // the root.
            contentRoot.removeAllViews();
            int r = containerConfig.layoutResId;
            int layoutId;
            // A non-positive layoutResId, such as 0, selects the default vertical layout.
            if(r > 0){
                layoutId = r;
            } else{
                layoutId = R.layout.activity_zm_fullscreen_banner_vertical;
            }
            // Inflated with a null parent, so the view is attached only by the addView at the end.
            View bannerContentView = ((Activity) host.activity).getLayoutInflater().inflate(layoutId,null);

            host.webViewContainerView = bannerContentView.findViewById(R.id.layout_webview_container);
            host.loadingContainer = bannerContentView.findViewById(R.id.view_loading_container);
            ClickImageView closeBtn = bannerContentView.findViewById(R.id.ad_close);
            host.endcardImage = bannerContentView.findViewById(R.id.img_safety);
            host.adIcon = bannerContentView.findViewById(R.id.ed_ad_icon);
            // 关闭按钮初始隐藏
            if(closeBtn != null){
                // The button starts hidden and takes its click delegate from the resolved
                // settings; if the layout has no ad_close, host.closeButton is set to null.
                closeBtn.setVisibility(View.GONE);
                closeBtn.setClickDelegate(ClickDelegate.createFromSettings(containerConfig.clickConfig));
            }
            host.closeButton = closeBtn;
            if(host.endcardImage != null){
                host.endcardImage.setVisibility(View.GONE);
            }

            View navBtnRoot = bannerContentView.findViewById(R.id.endcard_nav_button_root);
            // Runs after the close button and the nav root are looked up and before the content is
            // attached; either view may be null if the layout lacks it.
            HeaderViewHelper.applyOffsets(bannerContentView, -1, Dips.dpToPx(4), new View[]{closeBtn, navBtnRoot});

            // 3. 把内容 View 添加到根容器
            contentRoot.addView(bannerContentView);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [FullscreenBannerContainer] initViews Failed: " , e));
            // Rethrown after logging; because removeAllViews has already run, a failure here can
            // leave the root layout empty.
            throw e;
        }
    }
}

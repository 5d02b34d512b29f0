/*
 * Prepares a FullScreenVideoContainer inside its activity. It picks a landscape or vertical layout
 * and orientation from the response's ort value, clears the activity's root layout, and inflates
 * and adds the chosen layout. It then binds the player, close, counter, reward timer, volume,
 * progress, logo and disclaimer views onto the container. buildConfig derives every choice from
 * the AdResponse alone, including the reward flag and an optional CTA block. isSupported accepts
 * only full-screen containers whose response exists and is not a banner video. initialize itself
 * checks only the container type and a null response. Binding failures are logged and rethrown
 * unchanged through sneakyThrow.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.LogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.view.DisclaimerView;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.FullScreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainer;

import org.json.JSONObject;

/**
 * Full Screen Video 广告初始化策略
 * <p>
 * 负责将 AdResponse 数据填充到 FullScreenVideoContainer 的视图中。
 */
public final class FullscreenVideoInitStrategy implements VideoInitStrategy {
    
    /**
     * Sole data source for the layout, orientation, reward mode and CTA content.
     */
    private final AdResponse adResponse;
    /**
     * 构造方法
     *
     * @param adResponse 广告响应数据
     */
    public FullscreenVideoInitStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }
    
    @Override
    public boolean isSupported(VideoContainer container) {
        // Full Screen Video：非 Banner Video
        return container instanceof FullScreenVideoContainer && adResponse != null && !adResponse.isBannerVideoAdType();
    }
    
    @Override
    public void initialize(VideoContainer container) {
        // 受检异常不在签名中声明，原样抛出
        try {
            if (!(container instanceof FullScreenVideoContainer)) {
                throw new IllegalArgumentException("Container must be FullScreenVideoContainer");
            }
            if (adResponse == null) {
                throw new Exception("adResponse is null, cannot initialize container");
            }

            FullscreenContainerInitConfig config = buildConfig(adResponse);
            FullScreenVideoContainer fullScreenContainer = (FullScreenVideoContainer) container;
            // buildConfig returns null only when reading the response threw.
            if (config == null) {
                throw new Exception("FullscreenContainerInitConfig is null");
            }
            try {
                // Stored on the container before any view work, so it is kept even if binding
                // fails afterwards.
                fullScreenContainer.config = config;
                ViewGroup rootLayout = fullScreenContainer.activity.rootLayout;
                // Clearing first means only one inflated layout sits under the root when
                // initialize runs again on the same activity.
                rootLayout.removeAllViews();
                Activity activity = fullScreenContainer.activity;
                if (activity != null) {
                    // screenOrientation is 0 or 1, which match Android's landscape and portrait
                    // orientation constants.
                    activity.setRequestedOrientation(config.screenOrientation);
                }
                // Inflated without a parent and then added to rootLayout explicitly just below.
                View view = fullScreenContainer.activity.getLayoutInflater().inflate(config.layoutResId, null);
                // Assigned before the null check, so a failed inflation leaves rootView null.
                fullScreenContainer.rootView = view;
                if (view == null) {
                    throw new Exception("temp view is null");
                }
                rootLayout.addView(view);
                fullScreenContainer.videoContainer = (FrameLayout) fullScreenContainer.rootView.findViewById(R.id.container_video_view);
                fullScreenContainer.closeButton = (ImageView) fullScreenContainer.rootView.findViewById(R.id.ad_close);
                fullScreenContainer.countView = (TextView) fullScreenContainer.rootView.findViewById(R.id.tv_count);
                fullScreenContainer.rewardTimeView = (TextView) fullScreenContainer.rootView.findViewById(R.id.tvRewardTime);
                fullScreenContainer.volumeIcon = (ImageView) fullScreenContainer.rootView.findViewById(R.id.ic_volume);
                fullScreenContainer.volumeLayout = fullScreenContainer.rootView.findViewById(R.id.volume_fra);
                fullScreenContainer.progressBar = (ProgressBar) fullScreenContainer.rootView.findViewById(R.id.video_progress);
                fullScreenContainer.logoIcon = (ImageView) fullScreenContainer.rootView.findViewById(R.id.vallania_icon);
                fullScreenContainer.disclaimerMenu = fullScreenContainer.rootView.findViewById(R.id.disclaimerMenu);
                fullScreenContainer.disclaimerView = (DisclaimerView) fullScreenContainer.rootView.findViewById(R.id.disclaimerLayout);
                // The close button starts hidden. Showing it is left to code outside this method.
                ImageView closeButton = fullScreenContainer.closeButton;
                if (closeButton != null) {
                    closeButton.setVisibility(View.GONE);
                }
                // 激励视频：隐藏计数，显示奖励倒计时
                if (config.isReward) {
                    View countView = fullScreenContainer.countView;
                    if (countView != null) {
                        countView.setVisibility(View.GONE);
                    }
                    View rewardTimeView = fullScreenContainer.rewardTimeView;
                    if (rewardTimeView != null) {
                        rewardTimeView.setVisibility(View.VISIBLE);
                        // Text is cleared so the visible reward timer starts empty.
                        fullScreenContainer.rewardTimeView.setText("");
                    }
                }
                FullscreenContainerInitConfig.CtaConfig ctaConfig = config.ctaConfig;
                // ctaConfig exists only when the body had a non-empty icon_url, so without an icon
                // no CTA binding happens.
                if (ctaConfig != null) {
                    fullScreenContainer.bindCta(fullScreenContainer.rootView, ctaConfig);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        LogFormatter.format("    >> [FullScreenVideoContainer] initViews Failed: ", e));
                throw e;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private FullscreenContainerInitConfig buildConfig(AdResponse adResponse) {
        try {
            // Example: ort 2 selects the landscape layout and orientation 0. A value of 1, 0 or
            // anything else selects the vertical layout and orientation 1.
            int ort = adResponse.getOrt();
            
            // 根据方向选择布局文件
            int layoutResId;
            int actType;
            if (ort == 2) {
                // 横屏
                layoutResId = R.layout.activity_zm_video_land_scape;
                actType = 0;
            } else {
                // 竖屏
                layoutResId = R.layout.activity_zm_video_vertical;
                actType = 1;
            }
            
            // 从 adResponse 提取 CTA 文本
            // 只有当 icon_url 存在时才填充CTA区域
            FullscreenContainerInitConfig.CtaConfig ctaConfig = null;
            JSONObject jsonObject = adResponse.getJsonBody();
            if (jsonObject != null) {
                String iconUrl = jsonObject.optString("icon_url");
                // Only icon_url decides whether there is a CTA. title, description, cta_text and
                // image_url may each be empty strings, since optString returns empty for absent
                // keys.
                if (!TextUtils.isEmpty(iconUrl)) {
                    String title = jsonObject.optString("title");
                    String desc = jsonObject.optString("description");
                    String ctaText = jsonObject.optString("cta_text");
                    String imageUrl = jsonObject.optString("image_url");

                    ctaConfig=new FullscreenContainerInitConfig.CtaConfig(title, desc, ctaText, iconUrl, imageUrl);
                }
            }
            FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
            builder.ort = ort;
            builder.layoutResId = layoutResId;
            builder.screenOrientation = actType;
            // Reward mode comes from the response type. In initialize it decides whether the
            // counter is hidden and the reward timer shown.
            builder.isReward = adResponse.isRewardAdType();
            builder.ctaConfig = ctaConfig;
            return new FullscreenContainerInitConfig(builder);
        } catch (Exception e) {

        }
        // Reached only after an exception above. initialize turns this null into an error.
        return null;
    }

    /**
     * Unchecked rethrow helper. The cast is erased, so the original throwable escapes unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

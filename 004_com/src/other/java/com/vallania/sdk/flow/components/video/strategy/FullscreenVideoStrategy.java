/*
 * Sets up a FullscreenVideoContainer from an AdResponse. It first builds a
 * FullscreenContainerInitConfig holding the layout, orientation, reward flag and CTA fields. It
 * then replaces the contents of the host activity's root layout with the inflated layout and binds
 * the child views into the container's fields. isApplicable requires a fullscreen container, a
 * non-null response and a non-banner-video type, but apply re-checks only the first two. A failure
 * while building the config leaves it null, and apply turns that into a thrown exception. View
 * errors are logged and rethrown.
 */
package com.vallania.sdk.flow.components.video.strategy;

import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.ErrorFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.flow.components.video.FullscreenVideoContainer;
import com.vallania.sdk.flow.components.video.VideoContainer;

import org.json.JSONObject;

public final class FullscreenVideoStrategy implements ContainerStrategy {
    public final AdResponse adResponse;

    public FullscreenVideoStrategy(AdResponse adResponse) {
        this.adResponse = adResponse;
    }
    @Override
    public boolean isApplicable(VideoContainer container) {
        // For example, a banner-video response with a fullscreen container gives false.
        return container instanceof FullscreenVideoContainer && adResponse != null && !adResponse.isBannerVideoAdType();
    }

    @Override
    public void apply(VideoContainer container) {
        if (!(container instanceof FullscreenVideoContainer)) {
            throw new IllegalArgumentException("Container must be FullScreenVideoContainer");
        }

        if (adResponse == null) {
            throw sneakyThrow(new Exception("adResponse is null, cannot initialize container"));
        }

        FullscreenContainerInitConfig config = null;
        try {
            int layoutResId;
            int orientation;
            int ort = adResponse.getOrt();
            // ort 1 selects the vertical layout in portrait and 2 selects landscape. Any other
            // value, such as 0 or 3, falls back to vertical portrait.
            if (ort == 1) {
                layoutResId = R.layout.activity_zm_video_vertical;
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (ort == 2) {
                layoutResId = R.layout.activity_zm_video_land_scape;
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                layoutResId = R.layout.activity_zm_video_vertical;
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            // The reward flag decides the reward-specific view setup further down.
            boolean isReward = adResponse.isRewardAdType();
            FullscreenContainerInitConfig.CtaConfig ctaConfig = null;
            JSONObject json = adResponse.getJsonBody();
            if (json != null) {
                String iconUrl = json.optString("icon_url");
                // The CTA area depends on icon_url: without an icon no CTA config is made, even
                // when a title or cta_text is present.
                if (!TextUtils.isEmpty(iconUrl)) {
                    String title = json.optString("title");
                    String description = json.optString("description");
                    String ctaText = json.optString("cta_text");
                    String imageUrl = json.optString("image_url");
                    ctaConfig = new FullscreenContainerInitConfig.CtaConfig(title, description, ctaText, iconUrl, imageUrl);
                }
            }

            FullscreenContainerInitConfig.Builder builder = new FullscreenContainerInitConfig.Builder();
            builder.layoutResId = layoutResId;
            builder.orientation = orientation;
            builder.isReward = isReward;
            builder.ctaConfig = ctaConfig;
            // Any exception above is swallowed, and the null config is reported below as an error.
            config = new FullscreenContainerInitConfig(builder);
        } catch (Exception ignore) {
        }

        FullscreenVideoContainer fullScreenContainer = (FullscreenVideoContainer) container;

        // 填充父布局
        if (config != null) {
            try {
                ViewGroup decorView = fullScreenContainer.activity.rootLayout;
                // The root layout is cleared first so the new ad view replaces, rather than stacks
                // on, whatever was shown before.
                decorView.removeAllViews();
                if (fullScreenContainer.activity != null) {
                    // The orientation is requested before the layout is inflated and attached.
                    fullScreenContainer.activity.setRequestedOrientation(config.orientation);
                }
                // The layout is inflated without a parent and attached to the cleared root layout
                // by addView.
                View tempView = fullScreenContainer.activity.getLayoutInflater().inflate(config.layoutResId, null);
                fullScreenContainer.adView = tempView;
                if (tempView != null) {
                    decorView.addView(fullScreenContainer.adView);
                } else {
                    // A null inflation result is thrown, then logged and rethrown by the catch
                    // below.
                    throw sneakyThrow(new Exception("temp view is null"));
                }

                // Each lookup can yield null if the chosen layout lacks that id. Later steps
                // null-check only closeView, titleView and descriptionView.
                fullScreenContainer.container = fullScreenContainer.adView.findViewById(R.id.container_video_view);
                fullScreenContainer.closeView =  fullScreenContainer.adView.findViewById(R.id.ad_close);
                fullScreenContainer.titleView =  fullScreenContainer.adView.findViewById(R.id.tv_count);
                fullScreenContainer.descriptionView =  fullScreenContainer.adView.findViewById(R.id.tvRewardTime);
                fullScreenContainer.muteButton =  fullScreenContainer.adView.findViewById(R.id.ic_volume);
                fullScreenContainer.closeButton =  fullScreenContainer.adView.findViewById(R.id.volume_fra);
                fullScreenContainer.progressBar =  fullScreenContainer.adView.findViewById(R.id.video_progress);
                fullScreenContainer.iconView =  fullScreenContainer.adView.findViewById(R.id.vallania_icon);
                fullScreenContainer.overlayView =  fullScreenContainer.adView.findViewById(R.id.disclaimerMenu);
                fullScreenContainer.disclaimerView =  fullScreenContainer.adView.findViewById(R.id.disclaimerLayout);

                // 设置close按钮为不可见
                if (fullScreenContainer.closeView != null) {
                    // The close view starts hidden.
                    fullScreenContainer.closeView.setVisibility(View.GONE);
                }

                // 激励视频特殊初始化
                if (config.isReward) {
                    // For reward ads, the title is hidden and the description is shown with empty
                    // text.
                    if (fullScreenContainer.titleView != null) {
                        fullScreenContainer.titleView.setVisibility(View.GONE);
                    }
                    if (fullScreenContainer.descriptionView != null) {
                        fullScreenContainer.descriptionView.setVisibility(View.VISIBLE);
                        fullScreenContainer.descriptionView.setText("");
                    }
                }

                FullscreenContainerInitConfig.CtaConfig ctaConfig = config.ctaConfig;
                if (ctaConfig != null) {
                    // The CTA area is assembled only when the response supplied an icon_url.
                    fullScreenContainer.assembleCtaAreaInfo(fullScreenContainer.adView, ctaConfig);
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                        ErrorFormatter.format("    >> [FullScreenVideoContainer] initViews Failed: ", e));
                // Rethrown after logging so the caller sees that the fullscreen setup failed.
                throw e;
            }
        } else {
            // Reached when the config could not be built above.
            throw sneakyThrow(new Exception("FullscreenContainerInitConfig is null"));
        }

    }

    // 抛出受检异常而无需在方法签名中声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the checked exception is thrown
        // unchanged. The return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}

/*
 * Immutable settings for a fullscreen ad container. Callers fill the public fields of the mutable
 * Builder and pass it to the constructor, which copies every field into a final one. Three fields
 * are derived there: webOnlyPlayback is true if either it or hybridStableMode was set, clickConfig
 * falls back to extras, and ctaCardInfo falls back to ctaConfig. CtaConfig and CtaPopConfig are
 * final-field holders for the CTA card and popup text.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.common.AdType;
import com.vallania.sdk.base.network.bean.HybridTemplate;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.video.template.style.model.TemplateStyle;

import java.util.HashMap;

public class FullscreenContainerInitConfig {
    public final int width;
    public final int height;

    public final String placementId;
    /**
     * Typed as AdType, and copied independently of the separate adType field.
     */
    public final AdType trackingInfo;
    public final String adSessionId;

    public final boolean closeable;
    public final boolean muted;
    public final int orientation;

    public final CtaConfig ctaConfig;
    public final HybridTemplate hybridTemplate;
    public final TemplateData templateData;

    public final int templateId;
    public final TemplateStyle ctaStyle;
    public final CtaPopConfig ctaPopConfig;
    /**
     * Raw HashMap, stored by reference, so the config and the builder share the same map instance.
     */
    public final HashMap extras;

    // What the 2.0.7 video strategy and container set and read. clickConfig is the close-click
    // settings map (extras), ctaCardInfo the CTA card (ctaConfig) and webOnlyPlayback the hybrid
    // web-only mode (hybridStableMode), under the names the container reads them.
    public final TemplateStyle templateStyle;
    public final int layoutResId;
    public final int requestedOrientation;
    public final boolean rewardAdType;
    public final String hybridAdDataJson;
    public final String adUnitId;
    public final AdType adType;
    public final boolean hybridStableMode;
    public final boolean webOnlyPlayback;
    public final boolean countdownHidden;
    public final HashMap clickConfig;
    public final CtaConfig ctaCardInfo;
    public final Object adPayload;
    public final Object adExtras;

    /**
     * Performs no validation; unset builder fields arrive as 0, false or null. Primitives are
     * copied, and references point to the same objects as the builder.
     */
    public FullscreenContainerInitConfig(Builder builder) {
        this.width = builder.width;
        this.height = builder.height;
        this.orientation = builder.orientation;
        this.closeable = builder.closeable;
        this.ctaConfig = builder.ctaConfig;
        this.templateData = builder.templateData;
        this.templateId = builder.templateId;
        this.ctaStyle = builder.ctaStyle;
        this.extras = builder.extras;
        this.ctaPopConfig = builder.ctaPopConfig;
        this.hybridTemplate = builder.hybridTemplate;
        this.adSessionId = builder.adSessionId;
        this.placementId = builder.placementId;
        this.trackingInfo = builder.trackingInfo;
        this.muted = builder.muted;
        this.templateStyle = builder.templateStyle;
        this.layoutResId = builder.layoutResId;
        this.requestedOrientation = builder.requestedOrientation;
        this.rewardAdType = builder.rewardAdType;
        this.hybridAdDataJson = builder.hybridAdDataJson;
        this.adUnitId = builder.adUnitId;
        this.adType = builder.adType;
        this.hybridStableMode = builder.hybridStableMode;
        // Hybrid stable mode forces web-only playback. For example, webOnlyPlayback false with
        // hybridStableMode true gives true.
        this.webOnlyPlayback = builder.webOnlyPlayback || builder.hybridStableMode;
        this.countdownHidden = builder.countdownHidden;
        // When clickConfig is null, the extras map is used. If both are null, the result is null.
        this.clickConfig = builder.clickConfig != null ? builder.clickConfig : builder.extras;
        // When ctaCardInfo is null, ctaConfig is used instead, so both fields can refer to the
        // same CtaConfig object.
        this.ctaCardInfo = builder.ctaCardInfo != null ? builder.ctaCardInfo : builder.ctaConfig;
        this.adPayload = builder.adPayload;
        this.adExtras = builder.adExtras;
    }

    /**
     * Has no build method. The builder itself is passed to the config constructor, and assigning
     * builder fields afterwards does not change a config already made.
     */
    public static class Builder {

        // 容器尺寸
        public int width;
        public int height;

        // Ad 信息
        public String placementId;
        public AdType trackingInfo;
        public String adSessionId;

        // 行为控制
        public boolean closeable;
        public boolean muted;
        public int orientation;

        // UI 配置
        public CtaConfig ctaConfig;
        public HybridTemplate hybridTemplate;
        public TemplateData templateData;


        public int templateId;
        public TemplateStyle ctaStyle;
        public CtaPopConfig ctaPopConfig;
        public HashMap extras;

        public TemplateStyle templateStyle;
        public int layoutResId;
        public int requestedOrientation;
        public boolean rewardAdType;
        public String hybridAdDataJson;
        public String adUnitId;
        public AdType adType;
        public boolean hybridStableMode;
        public boolean webOnlyPlayback;
        public boolean countdownHidden;
        public HashMap clickConfig;
        public CtaConfig ctaCardInfo;
        public Object adPayload;
        public Object adExtras;
    }


    /**
     * CTA card values fixed at construction. Nothing is checked, so any argument may be null or
     * zero.
     */
    public static class CtaConfig {

        public final String frontTitle;
        public final String frontDesc;
        public final String buttonText;
        public final String iconUrl;
        public final String clickUrl;
        public final double ratio;
        public final String color;
        /**
         * Kept exactly as passed; 0 and negative values are not rejected here.
         */
        public final int countdownSeconds;

        public CtaConfig(
                String frontTitle,
                String frontDesc,
                String buttonText,
                String iconUrl,
                String clickUrl,
                double ratio,
                String color,
                int countdownSeconds
        ) {
            this.frontTitle = frontTitle;
            this.frontDesc = frontDesc;
            this.buttonText = buttonText;
            this.iconUrl = iconUrl;
            this.clickUrl = clickUrl;
            this.ratio = ratio;
            this.color = color;
            this.countdownSeconds = countdownSeconds;
        }
    }

    /**
     * Title, description, button text and icon for the CTA popup, all fixed once constructed.
     */
    public static class CtaPopConfig {
        public final String title;
        public final String desc;
        public final String buttonText;
        public final String iconUrl;

        public CtaPopConfig(
                String title,
                String desc,
                String buttonText,
                String iconUrl
        ) {
            this.title = title;
            this.desc = desc;
            this.buttonText = buttonText;
            this.iconUrl = iconUrl;
        }
    }
}

/*
 * Holds a banner container's settings as final fields, copied from a Builder when build is called.
 * The builder offers chained setters for width, height and the top-right logo flag; its other
 * fields are public and assigned directly. logoVisible takes the same value as showRightTopLogo.
 */
package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.network.bean.Icon;

public class BannerContainerInitConfig {

    public final boolean closable;
    public final CtaConfig ctaConfig;
    public final Icon[] icons;
    // The rendered size and whether the top-right logo shows (BannerPresenter, BannerViewContainer).
    public final int width;
    public final int height;
    public final boolean showRightTopLogo;
    public final boolean logoVisible;

    /**
     * Text for the call-to-action area, held as three final strings.
     */
    public static class CtaConfig {
        public final String title;
        public final String description;
        public final String ctaText;

        /**
         * Arguments come in the order title, description, CTA text. Swapping the strings isn't
         * caught by the compiler.
         */
        public CtaConfig(String title, String description, String ctaText) {
            this.title = title;
            this.description = description;
            this.ctaText = ctaText;
        }
    }


    /**
     * Each build creates a new config from the builder's current values, so reassigning builder
     * fields afterwards does not change configs already built.
     */
    public static class Builder {
        public boolean closable;
        public CtaConfig ctaConfig;
        public Icon[] icons;
        public int width;
        public int height;
        public boolean showRightTopLogo;
        /** Whether the banner video starts muted (BannerVideoStrategy). */
        public boolean mute;

        public final Builder setWidth(int width) { this.width = width; return this; }

        public final Builder setHeight(int height) { this.height = height; return this; }

        public final Builder setShowRightTopLogo(boolean show) { this.showRightTopLogo = show; return this; }

        public final BannerContainerInitConfig build() { return new BannerContainerInitConfig(this); }
    }

    /**
     * Copies each value; the icons array and the CtaConfig are shared by reference, not
     * duplicated.
     */
    public BannerContainerInitConfig(Builder builder) {
        this.closable = builder.closable;
        this.ctaConfig = builder.ctaConfig;
        this.icons = builder.icons;
        this.width = builder.width;
        this.height = builder.height;
        this.showRightTopLogo = builder.showRightTopLogo;
        this.logoVisible = builder.showRightTopLogo;

    }

    public final int getWidth() { return width; }

    public final int getHeight() { return height; }

    public final boolean getShowRightTopLogo() { return showRightTopLogo; }
}

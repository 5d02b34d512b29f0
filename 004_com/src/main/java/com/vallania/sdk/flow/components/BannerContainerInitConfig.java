package com.vallania.sdk.flow.components;

import com.vallania.sdk.base.network.bean.Icon;

public class BannerContainerInitConfig {

    public final boolean closable;
    public final CtaConfig ctaConfig;
    public final Icon[] icons;

    public static class CtaConfig {
        public final String color;
        public final String label;
        public final String url;

        /**
         * Arguments come in the order label, color, url. Swapping the strings isn't caught by the
         * compiler.
         */
        public CtaConfig(String label, String color, String url) {
            this.label = label;
            this.color = color;
            this.url = url;
        }
    }


    public static class Builder {
        public boolean closable;
        public CtaConfig ctaConfig;
        public Icon[] icons;
    }

    /**
     * Copies the builder fields at construction. The icons array is shared by reference, so
     * changes to its elements show through.
     */
    public BannerContainerInitConfig(Builder builder) {
        this.closable = builder.closable;
        this.ctaConfig = builder.ctaConfig;
        this.icons = builder.icons;

    }
}

/*
 * Holds the settings for a native ad, built through Builder: set extras and video options on the
 * builder, then build() moves its three fields into final public fields.
 */
package com.vallania.sdk.ads.nativead;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * nativeAd 设置扩展项
 * NativeAdOptions
 */
public class NativeAdOptions {

    /**
     * Source-only marker for ints that should hold an ADCHOICES_ value; it has no members and is
     * dropped at compile time.
     */
    @Documented
    @Retention(RetentionPolicy.SOURCE)
    public @interface AdChoicesPlacement {
    }

    public static final int ADCHOICES_TOP_LEFT = 0;
    public static final int ADCHOICES_TOP_RIGHT = 1;
    public static final int ADCHOICES_BOTTOM_RIGHT = 2;
    public static final int ADCHOICES_BOTTOM_LEFT = 3;

    public final Map<String, Object> extras;
    public final VideoOptions videoOptions;
    public final int adChoicesPlacement;

    private NativeAdOptions(Builder builder) {
        // The extras map is kept by reference, so later edits to the caller's map show through
        // here.
        this.extras = builder.extras;
        this.adChoicesPlacement = builder.adChoicesPlacement;
        this.videoOptions = builder.videoOptions;
    }

    public static class Builder {
        private Map<String, Object> extras;
        private VideoOptions videoOptions;
        @AdChoicesPlacement
        private int adChoicesPlacement;

        /**
         * 设置额外参数
         */
        public Builder setExtras(Map<String, Object> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * 设置视频广告相关参数
         */
        public Builder setVideoOptions(VideoOptions videoOptions) {
            this.videoOptions = videoOptions;
            return this;
        }

        /**
         * Fields left unset keep their defaults: null extras and videoOptions, and
         * adChoicesPlacement 0, which equals ADCHOICES_TOP_LEFT.
         */
        public NativeAdOptions build() {
            return new NativeAdOptions(this);
        }
    }
}

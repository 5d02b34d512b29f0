package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.HybridConfig;
import com.vallania.sdk.base.network.bean.HybridTemplate;

/**
 * 混合模板 (Hybrid Template) 判定规则。
 *
 * <p>模板 ID 区间 [12990001, 12999999] 为混合模板区间。
 */
public abstract class HybridTemplateRules {

    /**
     * 模板 ID 在混合模板区间内, 且 {@link HybridConfig#hybridMode} 为 0 时返回 {@code true}。
     */
    public static boolean isHybridTemplate(AdResponse response) {
        if (response == null) return false;
        int id = response.getAdTemplateId();
        // The range is inclusive at both ends.
        if (id < 12990001 || id > 12999999) return false;

        HybridTemplate match = response.getHybridTemplate();
        HybridConfig conf = match == null ? null : match.config;
        if (conf == null || conf.enableNativeVideo != 0) return false;
        return true;
    }

    /**
     * 激励广告下的混合模板判定: 在 {@link #isHybridTemplate} 基础上再要求
     * {@link HybridConfig#rewardMode} 为 0。
     */
    public static boolean isRewardHybridTemplate(AdResponse response) {
        if (!isHybridTemplate(response)) return false;
        // A hybrid template alone is not enough here; the ad must also be a reward ad.
        if (response == null || !response.isRewardAdType()) return false;

        HybridTemplate match = response.getHybridTemplate();
        HybridConfig conf = match == null ? null : match.config;
        if (conf == null || conf.enableNativeRewardTime != 0) return false;
        return true;
    }

    /**
     * 仅当模板 ID 在混合模板区间内、不满足 {@link #isHybridTemplate} 且
     * {@link HybridConfig#nativeFallback} 为 0 时返回 {@code false}, 其余情况返回 {@code true}。
     */
    public static boolean shouldUseNativeFallback(AdResponse response) {
        // A null response and a working hybrid template both keep the native fallback.
        if (response == null || isHybridTemplate(response)) return true;
        int id = response.getAdTemplateId();
        if (id < 12990001 || id > 12999999) return true;

        HybridTemplate match = response.getHybridTemplate();
        HybridConfig conf = match == null ? null : match.config;
        // A missing template or config also counts as allowing the fallback.
        return conf == null || conf.videoAutoPlay != 0;
    }
}

package com.vallania.sdk.flow.components.video.template.hybrid;

import com.vallania.sdk.base.network.AdResponse;

/** The hybrid template rules under the name the asset checks use: web-only means a hybrid template. */
public abstract class HybridChecker extends HybridTemplateRules {
    public static boolean isWebOnly(AdResponse response) { return isHybridTemplate(response); }
}

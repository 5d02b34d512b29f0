/*
 * Picks the portrait or landscape 1206 layout and binds its rounded app icon and the shared app
 * info from the CTA config.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1206Layer extends BaseTemplateLayer {

    @Override
    public final int getLayoutResId(int orientation) {
        // Any orientation other than landscape, including undefined, gets the portrait layout.
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1206_landscape
                : R.layout.layout_zm_template_1206 ;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        FullscreenContainerInitConfig.CtaConfig cfg = initConfig.ctaConfig;

        RoundedImageView iconIv = root.findViewById(R.id.app_icon);
        // The icon needs both the view and the config; with a null config only bindAppInfo still
        // runs.
        if (iconIv != null && cfg != null) {
            iconIv.setCornerRadius(12);
            loadImage(iconIv, cfg.iconUrl);
        }

        TemplateViewBinder.bindAppInfo(root, cfg);
    }
}

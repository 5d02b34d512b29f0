/*
 * Selects the 1209 layout for the current orientation and binds its app icon, with corner radius
 * 23, plus the shared app info.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.view.View;

import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1209Layer extends BaseTemplateLayer {

    @Override
    public final int getLayoutResId(int orientation) {
        // Only ORIENTATION_LANDSCAPE selects the landscape layout; portrait and undefined both map
        // to the default layout.
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1209_landscape
                : R.layout.layout_zm_template_1209 ;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        FullscreenContainerInitConfig.CtaConfig cfg = initConfig.ctaConfig;

        RoundedImageView iconIv = root.findViewById(R.id.app_icon);
        // Icon loading needs both the view and the config; bindAppInfo runs either way and
        // receives the config even when it is null.
        if (iconIv != null && cfg != null) {
            iconIv.setCornerRadius(23);
            loadImage(iconIv, cfg.iconUrl);
        }

        TemplateViewBinder.bindAppInfo(root, cfg);
    }

}

/*
 * Binds the 1208 template's rounded icon, the shared app info, and rating, download and review
 * labels from the CTA config. Unlike 1207 it has no subtitle, and it sets the video frame's
 * corners only in landscape.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedFrameLayout;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1208Layer extends BaseTemplateLayer {

    @Override
    public final int getLayoutResId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1208_landscape
                : R.layout.layout_zm_template_1208 ;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        FullscreenContainerInitConfig.CtaConfig cfg = initConfig.ctaConfig;

        RoundedImageView iconIv = root.findViewById(R.id.app_icon);
        if (iconIv != null && cfg != null) {
            iconIv.setCornerRadius(12);
            loadImage(iconIv, cfg.iconUrl);
        }
        RoundedFrameLayout fl_video = root.findViewById(R.id.fl_video);
        if (fl_video != null) {
            // In portrait no radii are set, so the frame keeps whatever corners its layout
            // defines; landscape passes 0 then 20.
            if (landscape) {
                fl_video.setCornerRadii(0, 20);
            }
        }
        TemplateViewBinder.bindAppInfo(root, cfg);

        // With a null config the stat labels keep their layout text; each label is filled on its
        // own when it is found.
        if(cfg!=null) {
            TextView tvAppRating = root.findViewById(R.id.tvAppRating);
            if (tvAppRating != null) {
                // The rating label shows the string form of cfg.ratio.
                tvAppRating.setText(String.valueOf(cfg.ratio));
            }
            TextView tvDownloadCount = root.findViewById(R.id.tvDownloadCount);
            if (tvDownloadCount != null) {
                // The download count is cfg.color with a trailing "+", so 500 becomes "500+"; the
                // review label does the same with cfg.countdownSeconds.
                tvDownloadCount.setText(cfg.color+ "+");
            }
            TextView tvUserReviews = root.findViewById(R.id.tvUserReviews);
            if (tvUserReviews != null) {
                tvUserReviews.setText(cfg.countdownSeconds+ "+");
            }
        }
    }



}

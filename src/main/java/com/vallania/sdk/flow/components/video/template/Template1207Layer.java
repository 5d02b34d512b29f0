/*
 * Binds the 1207 template: a rounded icon, a video frame whose corner rounding depends on
 * orientation, a subtitle, and three stat labels filled from the CTA config. The subtitle view is
 * kept in a field once it is bound. Text is set only when the config is present, and each missing
 * view is skipped on its own.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.RoundedFrameLayout;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1207Layer extends BaseTemplateLayer {

    public TextView subtitleView;

    @Override
    public final int getLayoutResId(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1207_landscape
                : R.layout.layout_zm_template_1207 ;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        FullscreenContainerInitConfig.CtaConfig cfg = initConfig.ctaConfig;

        RoundedImageView iconIv = root.findViewById(R.id.app_icon);
        if (iconIv != null && cfg != null) {
            // The icon radius here is 20, larger than the 12 used by templates 1205, 1206 and
            // 1208.
            iconIv.setCornerRadius(20);
            loadImage(iconIv, cfg.iconUrl);
        }
        RoundedFrameLayout fl_video = root.findViewById(R.id.fl_video);
        if (fl_video != null) {
            // The inherited landscape flag swaps the argument order: 20 then 0 in portrait, 0 then
            // 20 in landscape.
            if (!landscape) {
                fl_video.setCornerRadii(20, 0);
            } else {
                fl_video.setCornerRadii(0, 20);
            }
        }
        subtitleView = root.findViewById(R.id.app_subtitle);

        TemplateViewBinder.bindAppInfo(root, cfg);

        if(cfg!=null) {
            if (subtitleView != null && subtitleView.getContext() != null) {
                // The formatted string resource takes cfg.color as its argument.
                subtitleView.setText(subtitleView.getContext().getString(R.string.vallania_user_download, cfg.color));
            }
            TextView tvAppRating = root.findViewById(R.id.tvAppRating);
            if (tvAppRating != null) {
                // The rating label shows the string form of cfg.ratio.
                tvAppRating.setText(String.valueOf(cfg.ratio));
            }
            TextView tvDownloadCount = root.findViewById(R.id.tvDownloadCount);
            if (tvDownloadCount != null) {
                // A value of 10000 is shown as "10000+"; the reviews label below uses
                // cfg.countdownSeconds the same way.
                tvDownloadCount.setText(cfg.color+ "+");
            }
            TextView tvUserReviews = root.findViewById(R.id.tvUserReviews);
            if (tvUserReviews != null) {
                tvUserReviews.setText(cfg.countdownSeconds+ "+");
            }
        }
    }



}

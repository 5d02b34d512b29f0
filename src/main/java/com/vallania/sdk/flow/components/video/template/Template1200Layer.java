/*
 * Fills the CTA card of the 1200 template from initConfig.ctaConfig and picks a landscape or
 * portrait layout from the orientation value that init passes in. bindTemplateFields shows the
 * card only when a config with an icon URL is present and records the card for getCtaCard. It then
 * sets the non-empty texts, loads the icon through the base loader and prefetches the click URL.
 * release clears the recorded card before the base teardown.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;

public final class Template1200Layer extends BaseTemplateLayer {
    public View ctaCard;

    @Override
    public final int getLayoutResId(int dualOrientation) {
        // init passes initConfig.width here, so a width of 2 (Configuration.ORIENTATION_LANDSCAPE)
        // selects the landscape layout and any other value selects the portrait one.
        return dualOrientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.layout_zm_template_1200_landscape
                : R.layout.layout_zm_template_1200;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        try {
            View ctaCard = root.findViewById(R.id.cta_card);
            // Cleared first so getCtaCard returns null whenever the card ends up hidden or absent.
            this.ctaCard = null;
            FullscreenContainerInitConfig.CtaConfig ctaConfig = initConfig.ctaConfig;
            // A missing config or an empty icon URL hides the whole card and returns, leaving
            // titles and button text untouched.
            if (ctaConfig == null || TextUtils.isEmpty(ctaConfig.iconUrl)) {
                if (ctaCard != null) {
                    ctaCard.setVisibility(View.GONE);
                }
                return;
            }
            if (ctaCard != null) {
                ctaCard.setVisibility(View.VISIBLE);
                this.ctaCard = ctaCard;
            }
            // Each text is set only when non-empty; otherwise the layout's own text stays.
            if (!TextUtils.isEmpty(ctaConfig.frontTitle)) {
                TextView title = root.findViewById(R.id.title);
                if (title != null) {
                    title.setText(ctaConfig.frontTitle);
                }
            }
            if (!TextUtils.isEmpty(ctaConfig.frontDesc)) {
                TextView description = root.findViewById(R.id.description);
                if (description != null) {
                    description.setText(ctaConfig.frontDesc);
                }
            }
            if (!TextUtils.isEmpty(ctaConfig.buttonText)) {
                Button button = root.findViewById(R.id.cta_button);
                if (button != null) {
                    button.setText(ctaConfig.buttonText);
                }
            }
            ImageView icon = root.findViewById(R.id.video_bottom_icon_image);
            if (icon != null && !TextUtils.isEmpty(ctaConfig.iconUrl)) {
                loadImage(icon, ctaConfig.iconUrl);
            }
            // The click URL is handed, together with the container callback, to
            // TemplateViewBinder.prefetchImage.
            if (!TextUtils.isEmpty(ctaConfig.clickUrl)) {
                TemplateViewBinder.prefetchImage(containerCallback, ctaConfig.clickUrl);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1200Layer] bindMetadata Failed: " + e);
        }
    }

    @Override
    public final View getCtaCard() {
        return ctaCard;
    }

    @Override
    public final void release() {
        // Dropped before super.release so the layer no longer holds the card view after teardown.
        ctaCard = null;
        super.release();
    }
}

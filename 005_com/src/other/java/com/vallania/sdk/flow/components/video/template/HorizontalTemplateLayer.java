/*
 * Fills a single landscape layout with an ad's data: a rounded image, price and currency, a saving
 * line from PriceUtils, the title and the call-to-action text, then adds accessories into the
 * accessory frame. Each view is looked up by id and skipped if absent. An exception while binding
 * fields is logged and the accessory step still runs. An early return on null data or context
 * skips both steps.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.ads.banner.ErrorMessageFormatter;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

/**
 * L3 模板层 — 1201/1202/1203 横屏模板。
 */
public final class HorizontalTemplateLayer extends BaseTemplateLayer {

    public TextView ctaButton;

    /**
     * The orientation argument is ignored, so every orientation gets the same landscape layout.
     */
    @Override
    public int getLayoutId(int orientation) {
        return R.layout.layout_zm_template_horizontal_landscape;
    }

    @Override
    public void bindMetadata(View rootView, FullscreenContainerInitConfig.CtaConfig config, TemplateData templateData) {
        try {
            // This return leaves the whole method, so the accessory block below is skipped as
            // well, and ctaButton keeps whatever value it had.
            if (templateData == null || rootView.getContext() == null) {
                return;
            }

            RoundedImageView mediaArea = rootView.findViewById(R.id.zm_template_image);
            if (mediaArea != null) {
                mediaArea.setCornerRadius(4);
                fillImage(mediaArea, templateData.getImageUrl());
            }

            PriceTextView priceText = rootView.findViewById(R.id.zm_ad_price);
            if (priceText != null) {
                if (!TextUtils.isEmpty(templateData.getPrice())) {
                    priceText.setPrice(templateData.getPrice());
                }
                // Both sizes are applied even when price or currency is empty; invalidate then
                // requests a redraw with the updated values.
                priceText.setPriceSize(20f);
                if (!TextUtils.isEmpty(templateData.getCurrency())) {
                    priceText.setSymbol(templateData.getCurrency());
                }
                priceText.setSymbolSize(14f);
                priceText.invalidate();
            }

            TextView savePriceText = rootView.findViewById(R.id.zm_ad_save_price);
            if (savePriceText != null) {
                // A null or empty saving hides the row. That covers equal prices, a current price
                // not below the original, or unparsable numbers. Otherwise the format string
                // receives the currency first and the amount second.
                String saveValue = PriceUtils.calculateSaving(templateData.getPrice(), templateData.getOriginalPrice());
                if (TextUtils.isEmpty(saveValue)) {
                    savePriceText.setVisibility(View.GONE);
                } else {
                    String template = rootView.getResources().getString(R.string.vallania_ad_template_save);
                    String currency = templateData.getCurrency();
                    String savedText = String.format(template, currency, saveValue);
                    savePriceText.setText(savedText);
                }
            }

            TextView titleText = rootView.findViewById(R.id.zm_template_title);
            if (titleText != null && !TextUtils.isEmpty(templateData.getTitle())) {
                titleText.setText(templateData.getTitle());
            }

            // The button is kept in a public field, so it is null when the id is absent from the
            // layout.
            ctaButton = rootView.findViewById(R.id.cta_button);
            if (ctaButton != null && !TextUtils.isEmpty(templateData.getCtaText())) {
                ctaButton.setText(templateData.getCtaText());
            }
        } catch (final Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    ErrorMessageFormatter.format("    >> [Template1203Layer] bindTemplateFields Failed: ", e));
        }
        // This is a separate try, so an exception while binding the fields above does not prevent
        // accessories from being added; failures here are discarded.
        try {
            FrameLayout accessoryLayoutView = rootView.findViewById(R.id.accessory);
            if (accessoryLayoutView != null) {
                TemplateAccessoryLayer.addAccessories(accessoryLayoutView, templateData);
            }
        } catch (Exception ignored) {
        }
    }
}

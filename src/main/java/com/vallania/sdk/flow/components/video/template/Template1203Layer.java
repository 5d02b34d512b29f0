/*
 * Binds product data into the single 1203 layout: a rounded product image loaded through the base
 * loader, price with currency, a savings line, title and CTA text. Missing template data hides the
 * CTA card instead. As in the 1201 layer, if the layout has an accessory container,
 * TemplateAccessoryLayer then sets it up in a separate step that runs even when the data is null.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1203Layer extends BaseTemplateLayer {

    public TextView ctaButton;

    @Override
    public final int getLayoutResId(int dualOrientation) {
        // Orientation is ignored; one layout serves both.
        return R.layout.layout_zm_template_1203;
    }


    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        TemplateData templateData = initConfig.templateData;
        if (root != null) {
            try {
                if (templateData == null) {
                    View ctaCard = root.findViewById(R.id.cta_card);
                    if (ctaCard != null) ctaCard.setVisibility(View.GONE);
                } else {
                    // A null context skips all field binding but not the accessory step.
                    if (root.getContext() != null) {
                        RoundedImageView roundedImageView = root.findViewById(R.id.templateImage);
                        if (roundedImageView != null) {
                            // A fixed corner radius of 4 is set before loading, and loadImage
                            // shows the placeholder when the image URL is empty.
                            roundedImageView.setCornerRadius(4);
                            loadImage(roundedImageView, templateData.getImageUrl());
                        }
                        PriceTextView priceTextView = root.findViewById(R.id.tvPrice);
                        if (null != priceTextView) {
                            // Price and symbol are set only when non-empty, sizes always; unlike
                            // the 1201 and 1202 layers, no theme color is applied, so the view
                            // keeps its own colors until invalidate redraws it.
                            if (!TextUtils.isEmpty(templateData.getPrice())) {
                                priceTextView.setPrice(templateData.getPrice());
                            }
                            priceTextView.setPriceSize(20f);
                            if (!TextUtils.isEmpty(templateData.getCurrency())) {
                                priceTextView.setSymbol(templateData.getCurrency());
                            }
                            priceTextView.setSymbolSize(14f);
                            priceTextView.invalidate();

                        }
                        TextView savePriceText = root.findViewById(R.id.tvSavePrice);
                        if (null != savePriceText) {
                            String save = TemplateUtils.calculateSavings(templateData.getPrice(), templateData.getOriginalPrice());
                            // The line is hidden when calculateSavings returns an empty string;
                            // otherwise the string resource from the root view's resources is
                            // formatted with the currency, then the amount.
                            if (!TextUtils.isEmpty(save)) {
                                String saveTemplate = root.getResources().getString(R.string.vallania_ad_template_save);
                                String saveText = templateData.getCurrency();
                                savePriceText.setText(String.format(saveTemplate, saveText, save));
                            } else {
                                savePriceText.setVisibility(View.GONE);
                            }
                        }

                        TextView title = root.findViewById(R.id.templateTitle);
                        // Title and CTA text are replaced only when non-empty, so the layout text
                        // stays as the fallback.
                        if (title != null && !TextUtils.isEmpty(templateData.getTitle()))
                            title.setText(templateData.getTitle());

                        // Stored in a field so the button stays reachable after binding.
                        ctaButton = root.findViewById(R.id.cta_button);
                        if (ctaButton != null && !TextUtils.isEmpty(templateData.getCtaText()))
                            ctaButton.setText(templateData.getCtaText());
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1203Layer] bindTemplateFields Failed: " + e);
            }
        }
        if (root != null) {
            try {
                FrameLayout accessoryContainer = root.findViewById(R.id.accessory);
                if (accessoryContainer != null) {
                    // Runs with whatever templateData holds, including null, and any failure is
                    // swallowed without logging.
                    TemplateAccessoryLayer.initAccessory(accessoryContainer, templateData);
                }
            } catch (Exception e) {
            }
        }
    }
}

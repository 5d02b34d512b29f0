/*
 * Fills a fixed landscape template layout with the ad's template data: image, price, a "save"
 * amount, title and call-to-action text. It then fills the accessory container through
 * TemplateAccessoryLayer.initAccessory. Data fields and the accessory are bound in separate try
 * blocks, so a failure in one does not stop the other.
 */
package com.vallania.sdk.flow.components.video.template;

import static com.vallania.sdk.base.common.logging.VallaniaLog.AdLogEvent.CUSTOM;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoErrorMessages;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class HorizontalTemplateLayer extends BaseTemplateLayer {

    /**
     * Reassigned on every bindTemplateFields call. It stays null until then, or if the layout has
     * no cta_button view.
     */
    public TextView ctaButton;

    @Override
    public final int getLayoutResId(int orientation) {
        // The orientation argument is ignored, so portrait and landscape get the same layout.
        return R.layout.layout_zm_template_horizontal_landscape;
    }

    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig config) {
        TemplateData data = config.templateData;

        // Bind template data
        if (data != null) {
            // The first exception is logged and skips every field after it. The accessory block
            // below still runs.
            try {
                if (root.getContext() != null) {

                    // Template image
                    RoundedImageView templateImage = root.findViewById(R.id.zm_template_image);
                    // Each lookup is null-checked, so a layout without one of these ids just
                    // leaves that field unset.
                    if (templateImage != null) {
                        templateImage.setCornerRadius(4);
                        loadImage(templateImage, data.getImageUrl());
                    }

                    // Price info
                    PriceTextView priceTextView = root.findViewById(R.id.zm_ad_price);
                    if (priceTextView != null) {
                        // An empty price or currency keeps the view's current value, but the text
                        // sizes are always applied.
                        if (!TextUtils.isEmpty(data.getPrice())) {
                            priceTextView.setPrice(data.getPrice());
                        }
                        priceTextView.setPriceSize(20);
                        if (!TextUtils.isEmpty(data.getCurrency())) {
                            priceTextView.setSymbol(data.getCurrency());
                        }
                        priceTextView.setSymbolSize(14);
                        priceTextView.invalidate();
                    }

                    // "Save {symbol}X"
                    TextView savePriceView = root.findViewById(R.id.zm_ad_save_price);
                    if (savePriceView != null) {
                        // The result is null or empty when either price is missing, the two
                        // strings are equal, a price is not numeric, or the discounted price is
                        // not below the original. Example: "79.99" and "99.99" give 20.00, which
                        // is stripped to "20".
                        String result = TemplateUtils.calculateSavings(data.getPrice(), data.getOriginalPrice());
                        if (!TextUtils.isEmpty(result)) {
                            String pattern = root.getResources().getString(R.string.vallania_ad_template_save);
                            // A null currency becomes an empty string so the formatted text never
                            // shows "null". The pattern gets the currency first, then the amount.
                            String currency = data.getCurrency() == null ? "" : data.getCurrency();
                            String text = String.format(pattern, currency, result);
                            savePriceView.setText(text);
                        } else {
                            // With no savings, the label is removed from the layout instead of
                            // showing an empty string.
                            savePriceView.setVisibility(View.GONE);
                        }
                    }

                    // Title
                    TextView titleView = root.findViewById(R.id.zm_template_title);
                    if (titleView != null && !TextUtils.isEmpty(data.getTitle())) {
                        titleView.setText(data.getTitle());
                    }

                    // Call To Action
                    ctaButton = root.findViewById(R.id.cta_button);
                    if (ctaButton != null && !TextUtils.isEmpty(data.getCtaText())) {
                        ctaButton.setText(data.getCtaText());
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(CUSTOM, VideoErrorMessages.of("    >> [Template1203Layer] bindTemplateFields Failed: ", e));
            }
        }

        // Bind accessory view
        if (root != null) {
            try {
                FrameLayout accessory = root.findViewById(R.id.accessory);
                if (accessory != null) {
                    TemplateAccessoryLayer.initAccessory(accessory, data);
                }
            } catch (Exception ignored) {
            }
        }
    }
}

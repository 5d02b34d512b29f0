/*
 * Binds product data from initConfig.templateData into the single 1201 layout: price with
 * currency, a savings line, sold count, title and CTA text. It also starts an async download of
 * the product image with no callback. When there is no template data, the CTA card is hidden
 * instead. If the layout has an accessory container, TemplateAccessoryLayer then sets it up in a
 * separate step that runs in both cases with the same, possibly null, data.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.FullscreenContainerInitConfig;
import com.vallania.sdk.utils.weight.PriceTextView;

public final class Template1201Layer extends BaseTemplateLayer {

    public TextView ctaButton;

    @Override
    public final int getLayoutResId(int dualOrientation) {
        // Orientation is ignored; one layout serves both.
        return R.layout.layout_zm_template_1201;
    }


    @Override
    public final void bindTemplateFields(View root, FullscreenContainerInitConfig initConfig) {
        // Read before the root check so the accessory step below reuses it, null included.
        TemplateData templateData = initConfig.templateData;
        if (root != null) {
            try {
                if (templateData == null) {
                    View ctaCard = root.findViewById(R.id.cta_card);
                    if (ctaCard != null) ctaCard.setVisibility(View.GONE);
                } else {
                    Context context = root.getContext();
                    // Without a context no field is filled, though the accessory step still runs.
                    if (context != null) {
                        PriceTextView priceTextView = root.findViewById(R.id.zm_ad_price);
                        TextView savePriceText = root.findViewById(R.id.zm_ad_save_price);
                        TextView soldCount = root.findViewById(R.id.zm_ad_sold_count_display);
                        TextView tvTitle = root.findViewById(R.id.zm_template_title);
                        // Stored in a field rather than a local, so the button stays reachable
                        // after binding.
                        ctaButton = root.findViewById(R.id.cta_button);
                        // Resolved once and applied to both the currency symbol and the price.
                        int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);
                        if (null != priceTextView) {
                            // Values are set without emptiness checks, so an empty currency or
                            // price is passed through as is.
                            priceTextView.setSymbol(templateData.getCurrency());
                            priceTextView.setSymbolSize(14f);
                            priceTextView.setSymbolColor(themeColor);
                            priceTextView.setPrice(templateData.getPrice());
                            priceTextView.setPriceColor(themeColor);
                            priceTextView.setPriceSize(24f);
                        }
                        if (null != savePriceText) {
                            // An empty result from calculateSavings hides the line; otherwise the
                            // save string resource is formatted with the currency first and the
                            // amount second.
                            String save = TemplateUtils.calculateSavings(templateData.getPrice(), templateData.getOriginalPrice());
                            if (!TextUtils.isEmpty(save)) {
                                String saveTemplate = context.getResources().getString(R.string.vallania_ad_template_save);
                                String saveText = templateData.getCurrency();
                                savePriceText.setText(String.format(saveTemplate, saveText, save));
                            } else {
                                savePriceText.setVisibility(View.GONE);
                            }
                        }
                        if (null != soldCount) {
                            soldCount.setText(templateData.getSoldCountDisplay());
                        }
                        if (null != tvTitle) {
                            tvTitle.setText(templateData.getTitle());
                        }
                        if (null != ctaButton) {
                            ctaButton.setText(templateData.getCtaText());
                        }
                        // Only the file download starts here; no view is bound to its result.
                        FileDownloadManager.downloadFileAsync(templateData.getImageUrl(), null);
                    }
                }
            }catch (Throwable t) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [Template1201Layer] bindTemplateFields Failed: " + t);
            }
        }
        if (root != null) {
            try {
                FrameLayout accessoryContainer = root.findViewById(R.id.accessory);
                if (accessoryContainer != null) {
                    // Failures in accessory setup are swallowed without logging.
                    TemplateAccessoryLayer.initAccessory(accessoryContainer,  templateData);
                }
            } catch (Exception e) {
            }
        }
    }

}

/*
 * Inflates a horizontal ad template into the given container and fills it from a TemplateData: a
 * themed price, a savings line, a title, an animated call-to-action button and an image, then adds
 * an overlay through TemplatePendantLayer. bindData must run before setActionListener, because the
 * click listener is attached to rootView and only bindData sets it. release stops the button
 * animation and frees the image loader that bindData used. Failures while filling views are logged
 * and swallowed, so whatever was filled before the failure stays on screen.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.components.video.BannerVideoActions;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

/**
 * 横版模板视图
 */
public final class HorizontalTemplateLayer implements TemplateLayer {

    public FrameLayout container;
    /**
     * Because inflate is called with attachToRoot true, this holds the container itself rather
     * than the inflated layout, so every lookup below searches the whole container.
     */
    public View rootView;
    public RoundedImageView imageView;
    public TextView ctaButton;
    /**
     * Each layer owns its own loader, and release() frees it.
     */
    public final ImageLoader imageLoader = new ImageLoader();

    @Override
    public void bindData(FrameLayout container, TemplateData model) {
        this.container = container;
        // Inflation sits outside the try, so an inflation failure reaches the caller, while a null
        // model still leaves the empty inflated layout in place.
        this.rootView = LayoutInflater.from(container.getContext())
                .inflate(R.layout.layout_zm_template_horizontal, container, true);
        try {
            if (model == null) return;
            Context context = rootView.getContext();
            if (context == null) return;
            imageView = rootView.findViewById(R.id.zm_template_image);
            imageView.setCornerRadius(4);
            PriceTextView currentPriceView = rootView.findViewById(R.id.zm_ad_price);
            TextView saveView = rootView.findViewById(R.id.zm_ad_save_price);
            TextView titleView = rootView.findViewById(R.id.zm_template_title);
            ctaButton = rootView.findViewById(R.id.zm_template_button);
            // One theme colour is shared by the currency symbol and the price digits.
            int themeColor = context.getResources().getColor(R.color.zm_template_theme_color);
            if (currentPriceView != null) {
                currentPriceView.setSymbol(model.getCurrency());
                currentPriceView.setSymbolSize(14f);
                currentPriceView.setSymbolColor(themeColor);
                currentPriceView.setPrice(model.getPrice());
                currentPriceView.setPriceColor(themeColor);
                currentPriceView.setPriceSize(24f);
            }
            if (saveView != null) {
                String price = model.getPrice();
                String oldPrice = model.getOriginalPrice();
                // This is null unless the original price is strictly higher; for example, price
                // "79.9" with original "99.9" gives "20", which is formatted with the currency
                // into the save string.
                String saved = TemplateUtils.computeSavings(price, oldPrice);
                if (!TextUtils.isEmpty(saved)) {
                    String saveText = container.getResources().getString(R.string.vallania_ad_template_save);
                    // A null currency becomes an empty string so the formatted text does not show
                    // the word null.
                    String currency = model.getCurrency() == null ? "" : model.getCurrency();
                    saveView.setText(String.format(saveText, currency, saved));
                } else {
                    // With no saving to show, the line is removed from the layout instead of being
                    // left blank.
                    saveView.setVisibility(View.GONE);
                }
            }
            if (titleView != null) {
                titleView.setText(model.getTitle());
            }
            if (ctaButton != null) {
                ctaButton.setText(model.getCtaText());
                int animType = model.getButtonAnimationType();
                // The animation chosen by the model keeps running until release() stops it.
                AnimationUtils.playAnim(ctaButton, animType);
            }
            String imageUrl = model.getImageUrl();
            // The image step has its own catch, so an image failure is logged under its own
            // message rather than the general one.
            try {
                if (imageView != null) {
                    if (TextUtils.isEmpty(imageUrl)) {
                        // An empty or null URL falls back to the bundled icon, so the slot is
                        // never left empty.
                        imageView.setImageResource(R.mipmap.vallania_end_card_app_icon_b);
                    } else {
                        imageLoader.loadImage(imageUrl, imageView, null);
                    }
                }
            } catch (Exception e) {
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
            }
        } catch (Throwable e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template201Layer] initViews Failed: ", e));
        }

        // The overlay runs in a separate try, so it is still added after a failure above, and even
        // for a null model, which TemplatePendantLayer simply ignores.
        try {
            FrameLayout pendantContainer = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bindData(pendantContainer, model);
        } catch (Exception ignore) {

        }
    }

    @Override
    public void setActionListener(BannerVideoActions actions) {
        if (rootView != null) {
            // The click target is the whole container, so a tap anywhere calls detachListener; if
            // bindData has not run, rootView is null and nothing is bound.
            AdClickUtils.bindClickListener(v -> {
                if (actions != null) {
                    actions.detachListener();
                }
            }, rootView);
        }
    }

    @Override
    public void release() {
        // Each cleanup step has its own catch, so a failure in one does not skip the other.
        try {
            if (ctaButton != null) {
                AnimationUtils.stopAnim(ctaButton);
            }
        } catch (Exception ignore) {
        }
        try {
            imageLoader.release();
        } catch (Exception ignore) {
        }
    }
}

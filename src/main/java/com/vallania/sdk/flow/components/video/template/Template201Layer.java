/*
 * Fills the 201 template. bindData inflates the layout into the container, writes price, saving,
 * sold count, title and button text into the found views, and colors the price with the theme
 * color. It then starts an asynchronous download of the image URL, and no view in this layer shows
 * that image. The pendant slot is filled last in its own try block, so it is bound even when the
 * field binding fails or the data is null. Clicks on the whole root call detachListener, and
 * release only stops the button animation.
 */
package com.vallania.sdk.flow.components.video.template;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.LogFormatter;
import com.vallania.sdk.base.common.download.FileDownloadManager;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.components.video.BannerVideoActions;
import com.vallania.sdk.utils.weight.PriceTextView;

public final class Template201Layer implements TemplateLayer {
    public View rootView;
    public android.widget.TextView ctaButton;
    public FrameLayout container;

    @Override
    public void bindData(FrameLayout templateContainer, TemplateData templateData) {
        // Set first because the saving label below reads its format string from this container's
        // resources.
        this.container = templateContainer;
        this.rootView = LayoutInflater.from(templateContainer.getContext())
                .inflate(R.layout.layout_zm_template_1201, templateContainer, true);
        // Null data skips all field binding but still reaches the pendant binding below.
        if (templateData != null) {
            try {
                Context context = rootView.getContext();
                if (context != null) {
                    PriceTextView priceView = rootView.findViewById(R.id.zm_ad_price);
                    android.widget.TextView savePriceView = rootView.findViewById(R.id.zm_ad_save_price);
                    android.widget.TextView soldCountView = rootView.findViewById(R.id.zm_ad_sold_count_display);
                    android.widget.TextView titleView = rootView.findViewById(R.id.zm_template_title);
                    ctaButton = rootView.findViewById(R.id.zm_template_button);

                    // A single theme color is applied to both the currency symbol and the price.
                    int textColor = context.getResources().getColor(R.color.zm_template_theme_color);

                    if(priceView != null){
                        priceView.setSymbol(templateData.getCurrency());
                        priceView.setSymbolSize(14f);
                        priceView.setSymbolColor(textColor);
                        priceView.setPrice(templateData.getPrice());
                        priceView.setPriceColor(textColor);
                        priceView.setPriceSize(24f);
                    }
                    if (savePriceView != null){
                        // An empty saving amount hides the save label instead of showing a
                        // blank one.
                        CharSequence savingPer = TemplateUtils.calculateSavings(templateData.getPrice(),templateData.getOriginalPrice());
                        if (!TextUtils.isEmpty(savingPer)) {
                            String saveText = container.getResources().getString(R.string.vallania_ad_template_save);
                            String currency = templateData.getCurrency();
                            // The save string must take two placeholders: the currency first, then
                            // the saving amount.
                            savePriceView.setText(String.format(saveText, currency, savingPer));
                        } else {
                            savePriceView.setVisibility(View.GONE);
                        }
                    }
                    // Unlike title and button, which are also set without a check, the sold count
                    // is not given its own fallback here; an empty value yields an empty label.
                    if (soldCountView != null){
                        String soldCountDisplay = templateData.getSoldCountDisplay();
                        soldCountView.setText(soldCountDisplay);
                    }
                    if (titleView != null){
                        titleView.setText(templateData.getTitle());
                    }
                    if (ctaButton != null){
                        ctaButton.setText(templateData.getCtaText());
                        int animationType = templateData.getButtonAnimationType();
                        AnimationUtils.playAnim(ctaButton,animationType);
                    }
                    // Fire-and-forget: the null second argument means no callback is passed, and
                    // this layer does not use the downloaded file.
                    FileDownloadManager.downloadFileAsync(templateData.getImageUrl(), null);
                }
            }catch (Throwable e){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, LogFormatter.format("    >> [Template201Layer] initViews Failed: ", e));
            }
        }
        try {
            FrameLayout pendingLayout = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bindData(pendingLayout,templateData);
        }catch (Exception ignore){}
    }

    @Override
    public void setActionListener(BannerVideoActions actions) {
        // Listens on rootView, which is the container itself, so a click anywhere in the template
        // detaches the listener.
        if(rootView != null){
            AdClickUtils.bindClickListener(v -> {
                if (actions != null) actions.detachListener();
            },rootView);
        }
    }

    @Override
    public void release() {
        // Only the animation is stopped; this layer holds no image loader to free.
        if (ctaButton != null) {
            AnimationUtils.stopAnim(ctaButton);
        }
    }
}

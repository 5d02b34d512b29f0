/*
 * Fills the 1203 ad template. bindData inflates its layout into the given container. bindContent
 * then copies the image, price, saving, title and button text from TemplateData into the inflated
 * views, and a TemplatePendantLayer fills the pendingLayout slot. bindContent reads rootView and
 * container, so bindData must run first. setActionListener relies on templateLayout, which
 * bindContent sets. release stops the button animation and frees the ImageLoader. Each stage
 * catches its own failures, so a bad field leaves the view partly filled instead of throwing to
 * the caller.
 */
package com.vallania.sdk.flow.components.video.template;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallania.sdk.R;
import com.vallania.sdk.ads.banner.BannerLogFormatter;
import com.vallania.sdk.base.common.download.ImageLoader;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.helper.AdClickUtils;
import com.vallania.sdk.flow.components.video.BannerVideoActions;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedImageView;

public final class Template1203Layer implements TemplateLayer {
    public View rootView;
    public FrameLayout container;
    /**
     * Set by bindContent and null until then, which makes setActionListener do nothing.
     */
    public View templateLayout;
    /**
     * Kept so release can stop the animation that bindContent starts on it.
     */
    public TextView ctaButton;
    /**
     * One loader per layer; the icon is loaded through it and it is freed in release.
     */
    public final ImageLoader imageLoader = new ImageLoader();

    @Override
    public void bindData(FrameLayout templateContainer, TemplateData templateData) {
        try {
            this.container = templateContainer;
            // With attachToRoot true, inflate returns the container itself, so rootView is
            // templateContainer with the layout added as a child. All later lookups therefore
            // search the whole container.
            rootView = LayoutInflater.from(templateContainer.getContext())
                    .inflate(R.layout.layout_zm_template_1203, templateContainer, true);
            bindContent(templateData);
            FrameLayout pendingLayout = rootView.findViewById(R.id.pendingLayout);
            new TemplatePendantLayer().bindData(pendingLayout,templateData);
        }catch (Exception e){}
    }

    @Override
    public void setActionListener(BannerVideoActions actions) {
        try {
            if (templateLayout != null) {
                // A click on the template area calls detachListener on the banner actions; a null
                // actions makes the click do nothing.
                AdClickUtils.bindClickListener(v -> {
                    if (actions != null) actions.detachListener();
                },templateLayout);
            }
        } catch (Exception ignore){}
    }

    @Override
    public void release() {
        try {
            if (ctaButton != null) {
                AnimationUtils.stopAnim(ctaButton);
            }
        } catch (Exception e) {
        }
        // A separate try block, so that a failure while stopping the animation still lets the
        // image loader be released.
        try {
            imageLoader.release();
        } catch (Exception e) {
        }
    }

    public void bindContent(TemplateData templateData) {
        if (templateData == null) return;

        try {
            // rootView is null if bindData has not run; the resulting exception is caught and
            // logged by the outer catch.
            if (rootView.getContext() == null) return;
            templateLayout = rootView.findViewById(R.id.templateLayout);

            RoundedImageView appIcon = rootView.findViewById(R.id.templateImage);
            appIcon.setCornerRadius(4);
            try {
                if (TextUtils.isEmpty(templateData.getImageUrl())) {
                    // INVISIBLE rather than GONE, so the icon keeps its space in the layout.
                    appIcon.setVisibility(View.INVISIBLE);
                } else {
                    imageLoader.loadImage(templateData.getImageUrl(), appIcon, null);
                }
            }catch (Exception e){
                VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, "    >> [EndCardNativeContainer] fillImage Failed: " + e);
            }

            PriceTextView priceTv = rootView.findViewById(R.id.tvPrice);
            if (priceTv != null) {
                // An empty price or currency leaves the view's current value. The sizes are
                // applied either way, and invalidate then redraws with whatever values are set.
                if (!TextUtils.isEmpty(templateData.getPrice())) {
                    priceTv.setPrice(templateData.getPrice());
                }
                priceTv.setPriceSize(20f);
                if (!TextUtils.isEmpty(templateData.getCurrency())) {
                    priceTv.setSymbol(templateData.getCurrency());
                }
                priceTv.setSymbolSize(14f);
                priceTv.invalidate();
            }

            TextView savePriceTv = rootView.findViewById(R.id.tvSavePrice);
            if (savePriceTv != null) {
                CharSequence savingPer = TemplateUtils.calculateSavings(templateData.getPrice(),templateData.getOriginalPrice());
                // An empty saving amount hides the save label. The save string takes the
                // currency first, then the amount.
                if (!TextUtils.isEmpty(savingPer)) {
                    // container comes from bindData, so this resource lookup also depends on
                    // bindData running first.
                    String saveText = container.getResources().getString(R.string.vallania_ad_template_save);
                    String currency = templateData.getCurrency();
                    savePriceTv.setText(String.format(saveText, currency, savingPer));
                } else {
                    savePriceTv.setVisibility(View.GONE);
                }
            }

            TextView title = rootView.findViewById(R.id.templateTitle);
            if (title != null && !TextUtils.isEmpty(templateData.getTitle())) {
                title.setText(templateData.getTitle());
            }

            ctaButton = rootView.findViewById(R.id.templateButton);
            // The animation starts only when there is button text; with none, the button keeps its
            // layout text.
            if (ctaButton != null && !TextUtils.isEmpty(templateData.getCtaText())) {
                ctaButton.setText(templateData.getCtaText());
                int animationType = templateData.getButtonAnimationType();
                AnimationUtils.playAnim(ctaButton,animationType);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, BannerLogFormatter.format("    >> [Template1203Layer] fill 1203 Failed: ", e));
        }
    }
}

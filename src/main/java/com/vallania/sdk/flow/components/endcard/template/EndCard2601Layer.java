/*
 * Builds a fullscreen end card from a bundled layout and switches it between a text-only look and
 * an image look. bind inflates the layout into the given root, looks up the views, collapses the
 * CTA area and hides the main image container, paints a dark gradient, then lets the binder fill
 * the text views and start the main image load with the listener as its callback. The listener
 * changes this layer's public view fields and its state field, and isReady reads that state. The
 * CTA container and CTA button report touch-up, while the root view reports touch-down. release
 * destroys the binder before it clears drawables and drops the view references.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

public final class EndCard2601Layer extends EndCardTemplate {

    /**
     * Holds the container callback and template data, fills the text views and starts the image
     * load; its destroyed flag is read here and by the listener to skip work after release.
     */
    public final EndCard2601Delegate binder = new EndCard2601Delegate();
    /**
     * Gets the image-load callbacks and changes this layer's fields directly, which is why the
     * view fields and state are public.
     */
    public final EndCard2601Listener listener = new EndCard2601Listener(this);

    public View contentView;

    public View rootView;
    public LinearLayout ctaContainer;
    
    public ImageView blurBackground;
    public FrameLayout mainImageContainer;
    public ImageView mainImage;
    public LinearLayout infoContainer;
    
    public TextView ctaButton;
    
    public TextView titleView;
    public PriceTextView priceView;
    public TextView savePriceView;
    public TextView soldCountView;
    
    /**
     * onLoadStart sets 0 and onLoadFailed sets 2; isReady is true only while the value is 0, so it
     * starts true.
     */
    public int state = 0;

    public EndCard2601Layer() {
    }

    @Override
    public void bind(FrameLayout rootLayout, BaseFullscreenContainer.ContainerCallback callback,
                     AdResponse adResponse) {
        try {
            // A null response is not an error: the binder then gets null template data and the
            // rest of bind still runs.
            TemplateData templateData = adResponse != null ? adResponse.getTemplateData() : null;
            binder.containerCallback = callback;
            binder.templateData = templateData;
            if (templateData != null) {
                templateData.getCouponCode();
            }
            // Because attachToRoot is true, inflate returns rootLayout itself, so contentView and
            // getView refer to the given root and the lookups in findViews search the whole root.
            contentView = LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.layout_zm_endcard_2601, rootLayout, true);
            // findViews must run first because every later step reads the fields it sets;
            // resetCtaLayout gives the text-only layout until onLoadStart expands it.
            findViews();
            resetCtaLayout();
            applyGradientBackground();
            binder.fillViews(priceView, savePriceView, soldCountView, titleView, ctaButton, contentView);
            // The load starts last, so its callbacks find the views already looked up and filled.
            binder.loadMainImage(listener);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCard 2601 Layer] init Failed: ", e));
        }
    }

    @Override
    public boolean isClickEnabled() {
        // Clicks stay enabled until the binder reports that it has been destroyed.
        return !binder.destroyed.get();
    }

    @Override
    public void bindClicks(EndCardViewListener listener) {
        // With a null listener no handler is bound at all, so the views keep whatever click
        // behaviour the layout gives them.
        if (listener == null) return;
        try {
            bindClick(ctaContainer, "endcard_cta_view", (x, y) -> listener.onTouchUp(x, y));
            bindClick(ctaButton, (x, y) -> listener.onTouchUp(x, y));
            
            bindClick(rootView, "endcard_root_view", (x, y) -> listener.onTouchDown(x, y));
        } catch (Exception ignored) {
        }
    }

    @Override
    public View getView() {
        return contentView;
    }

    @Override
    public void release() {
        try {
            // The binder is destroyed first so that its destroyed flag, which the listener and
            // applyGradientBackground check, is in place before the views are cleared.
            binder.destroy();
            clearStyles();

            // Clearing the drawables drops the bitmaps that the listener set on these image views.
            if (blurBackground != null) blurBackground.setImageDrawable(null);
            if (mainImage != null) mainImage.setImageDrawable(null);
            
            com.vallania.sdk.base.common.util.ViewCleaner.clear(ctaButton);
            blurBackground = null;
            ctaContainer = null;
            mainImageContainer = null;
            mainImage = null;
            infoContainer = null;
            ctaButton = null;
            titleView = null;
            priceView = null;
            savePriceView = null;
            soldCountView = null;
            contentView = null;
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isReady() {
        return state == 0;
    }

    public void findViews() {
        try {
            if (contentView == null) return;
            rootView = contentView.findViewById(R.id.endcard_root_view);
            ctaContainer = contentView.findViewById(R.id.endcard_cta_view);
            blurBackground = contentView.findViewById(R.id.blur_background);
            mainImageContainer = contentView.findViewById(R.id.main_image_container);
            mainImage = contentView.findViewById(R.id.main_image);
            infoContainer = contentView.findViewById(R.id.info_container);
            ctaButton = contentView.findViewById(R.id.endcard_cta_button);
            titleView = contentView.findViewById(R.id.zm_template_title);
            priceView = contentView.findViewById(R.id.zm_ad_price);
            savePriceView = contentView.findViewById(R.id.zm_ad_save_price);
            soldCountView = contentView.findViewById(R.id.zm_ad_sold_count_display);
            if (mainImage != null) {
                // Converts 12 dp to pixels for the corner radius; for example a density of 2.75
                // gives 33 px, and clipping to the outline rounds the image's corners.
                float radius = 12 * mainImage.getResources().getDisplayMetrics().density;
                mainImage.setOutlineProvider(new RoundedOutlineProvider(radius));
                mainImage.setClipToOutline(true);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCard 2601 Layer] findViews Failed: ", e));
        }
    }

    /**
     * Gives the text-only layout: the main image container is GONE and the CTA container wraps its
     * content with weight 0, which undoes the height 0 and weight 8 set in onLoadStart. The cast
     * needs a LinearLayout parent; a ClassCastException is swallowed.
     */
    public void resetCtaLayout() {
        try {
            if (mainImageContainer != null) {
                mainImageContainer.setVisibility(View.GONE);
            }
            if (ctaContainer != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ctaContainer.getLayoutParams();
                if (params != null) {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    params.weight = 0;
                    ctaContainer.setLayoutParams(params);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces whatever the background shows with a top-to-bottom gradient. It runs at bind, on
     * load failure and on an empty image, and it does nothing once the binder is destroyed.
     */
    public void applyGradientBackground() {
        try {
            if (binder.destroyed.get()) return;
            if (blurBackground == null) return;
            blurBackground.setImageDrawable(new GradientDrawable(Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#1A1A1A"), Color.parseColor("#333333")}));
            blurBackground.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
    }
}

/*
 * Renders the landscape variant of template 2601. bind inflates the layout, resolves the views and
 * starts in a text-only arrangement with the main image hidden and a gradient behind it. It then
 * lets EndCard2601Delegate fill the texts and start the main image load, with
 * EndCardLandImageController as the callback. The controller reshapes this layer through its
 * public fields as loading progresses, and viewState records whether the image arrangement (0) or
 * the failure arrangement (1) is in effect. The delegate's destroyed flag, set by release, is
 * checked before views are touched and also gates clicks.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.R;
import com.vallania.sdk.base.common.logging.VallaniaLog;
import com.vallania.sdk.base.network.AdResponse;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardViewListener;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

public final class EndCardLand2601Layer extends EndCardTemplate {

    public View containerView;
    public View endcardRootView;
    public ImageView blurBackground;
    public LinearLayout ctaLayout;
    public FrameLayout mainImageContainer;
    public ImageView mainImage;
    public LinearLayout infoContainer;
    public TextView ctaButton;
    public TextView titleView;
    public PriceTextView priceView;
    public TextView savePriceView;
    public TextView soldCountView;

    /**
     * Starts at 0. The controller sets it to 1 when the image load fails and back to 0 when a load
     * starts.
     */
    public int viewState = 0;
    /**
     * Holds the container callback, template data and image state shared with the controller. Its
     * destroy call in release is what sets the destroyed flag.
     */
    public final EndCard2601Delegate stateHolder = new EndCard2601Delegate();
    public final EndCardLandImageController imageController = new EndCardLandImageController(this);

    @Override
    public void bind(FrameLayout parent, BaseFullscreenContainer.ContainerCallback callback, AdResponse adResponse) {
        try {
            stateHolder.containerCallback = callback;
            // A null response leaves templateData null; the delegate still receives the views
            // below.
            stateHolder.templateData = adResponse != null ? adResponse.getTemplateData() : null;

            if (stateHolder.templateData != null) {
                stateHolder.templateData.getCouponCode();
            }

            containerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_zm_endcard_land_2601, parent, true);
            findViews();
            // The text-only arrangement and gradient are applied before the image load starts. A
            // load that never reports anything therefore still leaves a complete card.
            setupCtaLayout();
            applyBlurBackground();
            stateHolder.fillViews(priceView, savePriceView, soldCountView, titleView, ctaButton, containerView);
            stateHolder.loadMainImage(imageController);
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardLand2601Layer] init Failed: ", e));
        }
    }

    @Override
    public View getView() {
        return containerView;
    }

    @Override
    public boolean isReady() {
        // True before any load callback and again after a load start, so it reads false only after
        // onLoadFailed has run.
        return viewState == 0;
    }

    @Override
    public boolean isClickEnabled() {
        // Clicks are accepted until release destroys the delegate.
        return !stateHolder.destroyed.get();
    }

    @Override
    public void bindClicks(EndCardViewListener listener) {
        // Unlike the default layer, a null listener here means no handlers are installed at all.
        if (listener == null) {
            return;
        }
        try {
            bindTouchArea(ctaLayout, "endcard_cta_view", (x, y) -> listener.onTouchUp(x, y));
            bindTouchButton(ctaButton, (x, y) -> listener.onTouchUp(x, y));
            bindTouchArea(endcardRootView, "endcard_root_view", (x, y) -> listener.onTouchDown(x, y));
        } catch (Exception e) {
            // 静默忽略
        }
    }

    @Override
    public void release() {
        try {
            // The delegate is destroyed first so that pending controller callbacks return early
            // before the views they use are nulled.
            stateHolder.destroy();
            clearStyles();
            if (blurBackground != null) blurBackground.setImageDrawable(null);
            if (mainImage != null) mainImage.setImageDrawable(null);
            endcardRootView = null;
            blurBackground = null;
            ctaLayout = null;
            mainImageContainer = null;
            mainImage = null;
            infoContainer = null;
            ctaButton = null;
            titleView = null;
            priceView = null;
            savePriceView = null;
            soldCountView = null;
            containerView = null;
        } catch (Exception ignored) {
            // 释放阶段忽略异常
        }
    }

    public void findViews() {
        try {
            if (containerView != null) {
                endcardRootView = containerView.findViewById(R.id.endcard_root_view);
                ctaLayout = containerView.findViewById(R.id.endcard_cta_view);
                blurBackground = containerView.findViewById(R.id.blur_background);
                mainImageContainer = containerView.findViewById(R.id.main_image_container);
                mainImage = containerView.findViewById(R.id.main_image);
                ImageView couponIcon = containerView.findViewById(R.id.coupon_icon); // 仅查找，不使用
                infoContainer = containerView.findViewById(R.id.info_container);
                ctaButton = containerView.findViewById(R.id.endcard_cta_button);
                titleView = containerView.findViewById(R.id.zm_template_title);
                priceView = containerView.findViewById(R.id.zm_ad_price);
                savePriceView = containerView.findViewById(R.id.zm_ad_save_price);
                soldCountView = containerView.findViewById(R.id.zm_ad_sold_count_display);

                if (mainImage != null) {
                    // The corner radius is 12dp converted to pixels, for example 24px at density
                    // 2.0. Clipping to the outline applies it to the image content.
                    float dp = mainImage.getResources().getDisplayMetrics().density;
                    float radius = 12 * dp;
                    mainImage.setOutlineProvider(new RoundedOutlineProvider(radius));
                    mainImage.setClipToOutline(true);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCardLand2601Layer] findViews Failed: ", e));
        }
    }

    /**
     * Sets the text-only arrangement: hides the main image block and gives the CTA column weight
     * 4. The controller's load-start path switches the weight to 8 and shows the image, and its
     * failure path calls this method again to go back.
     */
    public void setupCtaLayout() {
        try {
            if (mainImageContainer != null) {
                mainImageContainer.setVisibility(View.GONE);
            }
            if (ctaLayout != null) {
                // The cast expects ctaLayout to sit in a LinearLayout. A ClassCastException is
                // swallowed and the weight stays unchanged.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ctaLayout.getLayoutParams();
                if (lp != null) {
                    lp.weight = 4f;
                    ctaLayout.setLayoutParams(lp);
                }
            }
        } catch (Exception ignored) {
            // 布局准备阶段忽略异常
        }
    }

    public void applyBlurBackground() {
        try {
            // Draws nothing once the layer is destroyed, which is why the controller can call this
            // without its own check.
            if (stateHolder.destroyed.get() || blurBackground == null) {
                return;
            }
            // A top-to-bottom two-colour gradient is used when no bitmap is set; onImageLoaded
            // replaces it with the loaded bitmap.
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#1A1A1A"), Color.parseColor("#333333")});
            blurBackground.setImageDrawable(drawable);
            blurBackground.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
           // 设置模糊背景退化到默认背景失败时忽略
        }
    }
}

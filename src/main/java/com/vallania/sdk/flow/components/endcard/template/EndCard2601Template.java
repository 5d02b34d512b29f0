/*
 * Renders template 2601 into a parent frame. It inflates the layout and starts in a compact
 * layout, with the image area hidden and a gradient background. It then fills the texts and starts
 * the image load through the delegate, with stateController as the callback. The controller's
 * expand and collapse update state, which isExpanded reports. bindClicks must run after render so
 * the views exist. release destroys the delegate first so late callbacks stop, then clears the
 * images and view references.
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

import com.vallania.sdk.R;
import com.vallania.sdk.base.common.util.AnimationUtils;
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardClickListener2;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter2;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

/**
 * Template state machine for Template 2601.
 * Holds the template views and manages UI state transitions.
 */
public final class EndCard2601Template implements EndCardTemplate {

    /**
     * Shared with stateController, which reads its destroyed flag and mainBitmap.
     */
    public final EndCard2601Delegate delegate = new EndCard2601Delegate();
    static final int STATE_FULL = 0;
    static final int STATE_COVER = 2;

    /**
     * Stays STATE_FULL until the controller's expand or collapse sets it; isExpanded is true only
     * for STATE_FULL.
     */
    public int state = STATE_FULL;

    public View rootView;
    public LinearLayout cardContainer;
    public ImageView blurBackground;
    public FrameLayout mainImageContainer;
    public ImageView mainImage;
    public LinearLayout infoContainer;
    public TextView buttonText;
    public TextView titleText;
    public PriceTextView priceText;
    public TextView savePriceText;
    public TextView soldCountText;

     public final EndCardStateController stateController ;
    public EndCard2601Template() {
        this.stateController = new EndCardStateController(this);
    }

    @Override
    public final void render(FrameLayout parent,BaseFullscreenContainer.ContainerCallback containerCallback,TemplateData templateData) {
        delegate.containerCallback = containerCallback;
        delegate.templateData = templateData;
        templateData.getCouponCode();
        // With attachToRoot true, inflate returns parent itself, so rootView is the parent frame
        // and the lookups below search all of it.
        rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_zm_endcard_2601, parent, true);
        if (rootView != null) {
            cardContainer = rootView.findViewById(R.id.card_container);
            blurBackground = rootView.findViewById(R.id.blur_background);
            mainImageContainer = rootView.findViewById(R.id.main_image_container);
            mainImage = rootView.findViewById(R.id.main_image);
            infoContainer = rootView.findViewById(R.id.info_container);
            buttonText = rootView.findViewById(R.id.zm_template_button);
            titleText = rootView.findViewById(R.id.zm_template_title);
            priceText = rootView.findViewById(R.id.zm_ad_price);
            savePriceText = rootView.findViewById(R.id.zm_ad_save_price);
            soldCountText = rootView.findViewById(R.id.zm_ad_sold_count_display);
            if (mainImage != null) {
                // A 12dp corner radius converted to pixels, for example 36px at density 3;
                // clipToOutline makes the image's corners follow it.
                float radius = mainImage.getResources().getDisplayMetrics().density * 12;
                mainImage.setOutlineProvider(new RoundedOutlineProvider(radius));
                mainImage.setClipToOutline(true);
            }
        }
        if (mainImageContainer != null) {
            // The image area stays hidden until the controller's expand shows it.
            mainImageContainer.setVisibility(View.GONE);
        }
        // Set initial cover state layout params (wrap_content)
        if (cardContainer != null) {
            // The cast requires the card container to sit in a LinearLayout; wrap_content with
            // weight 0 matches what collapse sets.
            LinearLayout.LayoutParams cardParams =
                    (LinearLayout.LayoutParams) cardContainer.getLayoutParams();
            if (cardParams != null) {
                cardParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                cardParams.weight = 0f;
                cardContainer.setLayoutParams(cardParams);
            }
        }
        // Show gradient background
        applyGradientOverlay();
        // Texts are filled before the download starts, so the compact layout shows product info
        // right away.
        delegate.fillViews(priceText, savePriceText, soldCountText, titleText, buttonText, rootView);
        delegate.loadMainImage(stateController);
    }

    @Override
    public final void bindClicks(EndCardPresenter cardPresenter) {
        // A null presenter binds nothing, and views still null because render has not run are
        // skipped.
        if (cardPresenter == null) {
            return;
        }
        if (buttonText != null) {
            buttonText.setOnClickListener(view -> onButtonClick(cardPresenter, view));
        }
        if (mainImage != null) {
            mainImage.setOnClickListener(view -> onImageClick(cardPresenter, view));
        }
    }

    @Override
    public final void release() {
        // The delegate is destroyed first, so the controller and pending callbacks see the flag
        // and stop touching views while they are cleared.
        delegate.destroy();
        if (blurBackground != null) {
            blurBackground.setImageDrawable(null);
        }
        if (mainImage != null) {
            mainImage.setImageDrawable(null);
        }
        AnimationUtils.stopAnim(buttonText);
        blurBackground = null;
        cardContainer = null;
        mainImageContainer = null;
        mainImage = null;
        infoContainer = null;
        buttonText = null;
        titleText = null;
        priceText = null;
        savePriceText = null;
        soldCountText = null;
        rootView = null;
    }

    @Override
    public final boolean isExpanded() {
        return state == STATE_FULL;
    }

    /**
     * Apply a dark gradient to the blur background view.
     */
    public final void applyGradientOverlay() {
        // Guard: check if delegate is already destroyed
        if (delegate.destroyed.get()) {
            return;
        }
        if (blurBackground != null) {
            GradientDrawable gradient = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{Color.parseColor("#1A1A1A"), Color.parseColor("#333333")}
            );
            blurBackground.setImageDrawable(gradient);
            blurBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * cardPresenter must be an EndCardPresenter for the cast to hold. A presentationType of 2
     * reports "endcard2_click", and any other value reports "endcard_click".
     */
    public final void onImageClick(EndCardClickListener2 cardPresenter, View v) {
        // Guard: check if delegate is already destroyed
        if (delegate.destroyed.get()) {
            return;
        }
        EndCardPresenter2 host = ((EndCardPresenter) cardPresenter).host;
        String buttonType = host.presentationType == 2 ? "endcard2_click" : "endcard_click";
        host.handleEndCardClick(buttonType,null);
    }
    
    /**
     * The CTA goes through the presenter's onCtaClick rather than handleEndCardClick.
     */
    public final void onButtonClick(EndCardClickListener2 cardPresenter, View v) {
        // Guard: check if delegate is already destroyed
        if (delegate.destroyed.get()) {
            return;
        }
        ((EndCardPresenter) cardPresenter).onCtaClick();
    }
}

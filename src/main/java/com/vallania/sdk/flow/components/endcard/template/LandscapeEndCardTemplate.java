/*
 * Landscape end card for template 2601. render inflates the layout into the given container and
 * keeps its views in public fields. It starts with a narrow card, the main image hidden and a
 * gradient background, then hands the text views to an EndCard2601Delegate and registers an
 * EndCardHostAdapter so the delegate can expand or collapse the card. Click handlers route to the
 * events presenter, and each handler and the gradient check the delegate's destroyed flag first.
 * release clears the images and drops every view reference, so the adapter's null checks skip
 * their view work afterwards.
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
import com.vallania.sdk.base.network.bean.TemplateData;
import com.vallania.sdk.flow.components.BaseFullscreenContainer;
import com.vallania.sdk.flow.components.endcard.EndCardClickListener2;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter;
import com.vallania.sdk.flow.components.endcard.EndCardPresenter2;
import com.vallania.sdk.utils.weight.PriceTextView;
import com.vallania.sdk.utils.weight.RoundedOutlineProvider;

public final class LandscapeEndCardTemplate implements EndCardTemplate {
    public View rootView;
    public LinearLayout cardContainer;
    public android.widget.ImageView blurBackground;
    public FrameLayout mainImageContainer;
    public ImageView mainImage;
    public LinearLayout infoContainer;
    public TextView buttonText;
    public TextView titleText;
    public PriceTextView priceText;
    public TextView savePriceText;
    public TextView soldCountText;
    /**
     * Holds the callback, template data, main and blur bitmaps, and the destroyed flag that every
     * handler here tests.
     */
    public final EndCard2601Delegate bindings = new EndCard2601Delegate();
    /**
     * The adapter through which the delegate changes this card's layout by reading and writing the
     * view fields above.
     */
    public final EndCardHostAdapter presenter = new EndCardHostAdapter(this);

    // --- 状态标记 ---
    public int state = 0;
    /**
     * state starts at 0, which is STATE_EXPANDED; render leaves it unchanged, and only the
     * adapter's expand and collapse set it.
     */
    static final int STATE_EXPANDED = 0;
    static final int STATE_COLLAPSED = 1;

    @Override
    public void render(FrameLayout container, BaseFullscreenContainer.ContainerCallback callback, TemplateData templateData) {
        bindings.callback = callback;
        bindings.templateData = templateData;
        bindings.templateData.getCouponCode();
        // Passing true attaches the layout to the container, and inflate then returns the
        // container itself, so the lookups below search the whole container.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.layout_zm_endcard_land_2601, container, true);
        {
            if (rootView != null) {
                cardContainer = rootView.findViewById(R.id.card_container);
                blurBackground = rootView.findViewById(R.id.blur_background);
                mainImageContainer = rootView.findViewById(R.id.main_image_container);
                mainImage = rootView.findViewById(R.id.main_image);
                ImageView couponIcon = rootView.findViewById(R.id.coupon_icon);
                infoContainer = rootView.findViewById(R.id.info_container);
                buttonText = rootView.findViewById(R.id.zm_template_button);
                titleText = rootView.findViewById(R.id.zm_template_title);
                priceText = rootView.findViewById(R.id.zm_ad_price);
                savePriceText = rootView.findViewById(R.id.zm_ad_save_price);
                soldCountText = rootView.findViewById(R.id.zm_ad_sold_count_display);
            if (mainImage != null) {
                // Rounds the main image corners to 12 dp, e.g. 36 px at density 3.
                float density = mainImage.getResources().getDisplayMetrics().density;
                float radiusPx = 12 * density;
                mainImage.setOutlineProvider(new RoundedOutlineProvider(radiusPx));
                mainImage.setClipToOutline(true);
            }

            }
        }

        // The initial layout matches collapse: the image is hidden and the card weight is 4.
        if (mainImageContainer != null) mainImageContainer.setVisibility(View.GONE);
        if (cardContainer != null) {
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) cardContainer.getLayoutParams();
            if (cardParams != null) {
                cardParams.weight = 4f;
                cardContainer.setLayoutParams(cardParams);
            }
        }


        applyGradientOverlay();

        bindings.bindViews(priceText, savePriceText, soldCountText, titleText, buttonText, rootView);
        bindings.setViewCallback(this.presenter);
    }

    @Override
    public void bindClicks(EndCardPresenter eventsHolder) {
          // A null presenter leaves both views without click listeners.
          if (eventsHolder == null) return;
        if (buttonText != null) {
            buttonText.setOnClickListener(v -> onButtonClick(eventsHolder,v));
        }
        if (mainImage != null) {
            mainImage.setOnClickListener(v -> onImageClick(eventsHolder,v));
        }

    }

    @Override
    public void release() {
        // The delegate is released first, then the images are cleared and every view field is
        // dropped, so the adapter's null checks skip all view work from here on.
        bindings.release();
        if (blurBackground != null) {
            blurBackground.setImageDrawable(null);
        }
        if (mainImage != null) {
            mainImage.setImageDrawable(null);
        }

        cardContainer = null;
        blurBackground = null;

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
    public boolean isExpanded() {
        return state == STATE_EXPANDED;
    }

    /**
     * Sets a dark top-to-bottom gradient as the background image, replacing any blur bitmap;
     * nothing happens once the bindings are destroyed.
     */
    public void applyGradientOverlay() {
        if (bindings.destroyed.get()) {
            return;
        }
        if (blurBackground != null) {
            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
            int startColor = Color.parseColor("#1A1A1A");
            int endColor = Color.parseColor("#333333");
            GradientDrawable gradientDrawable = new GradientDrawable(orientation, new int[]{startColor, endColor});
            blurBackground.setImageDrawable(gradientDrawable);
            blurBackground.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Casts the listener to EndCardPresenter, so bindClicks must receive one. A presenter with
     * endCardIndex 2 reports endcard2_click, and any other index reports endcard_click.
     */
    public void onImageClick(final EndCardClickListener2 endCardClickListener, View view) {
        if (bindings.destroyed.get()) {
            return;
        }
        EndCardPresenter2 endCardPresenter = ((EndCardPresenter) endCardClickListener).endCardPresenter;
        String event;
        if (endCardPresenter.endCardIndex == 2) {
            event = "endcard2_click";
        } else {
            event = "endcard_click";
        }
        endCardPresenter.handleClick(event, null);
    }
    /**
     * Also casts the listener to EndCardPresenter and forwards the click to its CTA handler.
     */
    public void onButtonClick(final EndCardClickListener2 endCardClickListener, View view) {
        if (bindings.destroyed.get()) {
            return;
        }
        ((EndCardPresenter) endCardClickListener).onCtaClick();

    }


}

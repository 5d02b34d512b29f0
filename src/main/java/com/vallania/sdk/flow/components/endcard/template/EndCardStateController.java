/*
 * Implements TemplateViewCallback for EndCard2601Template by writing directly to the template's
 * public views and state field. expand gives the card a weighted height of 8 and shows the main
 * image from delegate.mainBitmap. collapse returns the card to wrap_content, hides the image area
 * and redraws the gradient. Both return without change once the delegate is destroyed;
 * setBlurBitmap has no such check.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Callback implementation that controls template state transitions.
 */
public final class EndCardStateController implements TemplateViewCallback {

    public final EndCard2601Template template;

    public EndCardStateController(EndCard2601Template template) {
        this.template = template;
    }

    @Override
    public final void expand() {
        // Guard: check if delegate is already destroyed
        if (template.delegate.destroyed.get()) {
            return;
        }

        template.state = EndCard2601Template.STATE_FULL;

        // Update weight: card takes weight 8
        if (template.cardContainer != null) {
            LinearLayout.LayoutParams cardParams =
                    (LinearLayout.LayoutParams) template.cardContainer.getLayoutParams();
            if (cardParams != null) {
                // Height 0 with weight 8 lets the parent LinearLayout share its spare space by
                // weight, so the card's share depends on its siblings' weights.
                cardParams.height = 0;
                cardParams.weight = 8.0f;
                template.cardContainer.setLayoutParams(cardParams);
            }
        }

        // Show main image container
        if (template.mainImageContainer != null) {
            template.mainImageContainer.setVisibility(View.VISIBLE);
        }
        // The image is set only when a decoded bitmap exists; otherwise the container is shown
        // without a new image.
        if (template.mainImage != null && template.delegate.mainBitmap != null) {
            template.mainImage.setImageBitmap(template.delegate.mainBitmap);
            template.mainImage.setVisibility(View.VISIBLE);
        }

        // Ensure info container is visible
        if (template.infoContainer != null) {
            template.infoContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void collapse() {
        // Guard: check if delegate is already destroyed
        if (template.delegate.destroyed.get()) {
            return;
        }

        template.state = EndCard2601Template.STATE_COVER;

        // Hide main image container
        if (template.mainImageContainer != null) {
            template.mainImageContainer.setVisibility(View.GONE);
        }

        // Update weight: card takes only info area height (wrap_content)
        if (template.cardContainer != null) {
            LinearLayout.LayoutParams cardParams =
                    (LinearLayout.LayoutParams) template.cardContainer.getLayoutParams();
            if (cardParams != null) {
                // wrap_content with weight 0 shrinks the card to the info area, the same layout
                // render starts with.
                cardParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                cardParams.weight = 0f;
                template.cardContainer.setLayoutParams(cardParams);
            }
        }

        // Info container is always visible
        if (template.infoContainer != null) {
            template.infoContainer.setVisibility(View.VISIBLE);
        }

        // Show gradient background
        template.applyGradientOverlay();

    }

    @Override
    public final void setBlurBitmap(Bitmap blurBitmap) {
        // Display blur bitmap as background
        if (template.blurBackground != null) {
            template.blurBackground.setImageBitmap(blurBitmap);
            template.blurBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void close() {
        // Falls back to the gradient; applyGradientOverlay makes its own destroyed check.
        template.applyGradientOverlay();
    }

    @Override
    public final Context getContext() {
        // Returns null after release clears rootView, so the delegate's blur then runs without a
        // context.
        return template.rootView != null ? template.rootView.getContext() : null;
    }
}

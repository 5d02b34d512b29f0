/*
 * Lets the template's bindings switch the landscape card between its expanded and collapsed
 * layouts and set its background, by writing straight into the card's public view fields. Expand
 * widens the card container and shows the main image. Collapse narrows the container, hides the
 * image and redraws the gradient background.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class EndCardHostAdapter implements TemplateViewCallback {

    public final LandscapeEndCardTemplate card;

    public EndCardHostAdapter(LandscapeEndCardTemplate card) {
        this.card = card;
    }

    @Override
    public void expand() {
        // Once the bindings are destroyed, expand changes nothing.
        if (card.bindings.destroyed.get()) {
            return;
        }

        card.state = LandscapeEndCardTemplate.STATE_EXPANDED;
        if (card.cardContainer != null) {
            // This direct cast needs the parent to supply LinearLayout params; infoContainer below
            // checks with instanceof instead.
            LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.cardContainer.getLayoutParams();
            if (cardParams != null) {
                // The card uses weight 8 when expanded, against 4 when collapsed and at render.
                cardParams.weight = 8f;
                card.cardContainer.setLayoutParams(cardParams);
            }
        }

        if (card.mainImageContainer != null) {
            card.mainImageContainer.setVisibility(View.VISIBLE);
        }

        // The main image shows the main bitmap only once bindings hold one; until then it keeps
        // its current drawable.
        if (card.mainImage != null && card.bindings.mainBitmap != null) {
            card.mainImage.setImageBitmap(card.bindings.mainBitmap);
            card.mainImage.setVisibility(View.VISIBLE);
        }

        if (card.infoContainer != null) {
            card.infoContainer.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = card.infoContainer.getLayoutParams();
            if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).weight = 1f;
                card.infoContainer.setLayoutParams(params);
            }
        }
    }

    @Override
    public void collapse() {
        // Unlike in expand, the destroyed check wraps only the layout changes;
        // applyGradientOverlay runs either way and checks the flag itself.
        if (!card.bindings.destroyed.get()) {
            card.state = LandscapeEndCardTemplate.STATE_COLLAPSED;

            if (card.mainImageContainer != null) {
                card.mainImageContainer.setVisibility(View.GONE);
            }

            if (card.cardContainer != null) {
                LinearLayout.LayoutParams cardParams = (LinearLayout.LayoutParams) card.cardContainer.getLayoutParams();
                if (cardParams != null) {
                    cardParams.weight = 4f;
                    card.cardContainer.setLayoutParams(cardParams);
                }
            }

            if (card.infoContainer != null) {
                card.infoContainer.setVisibility(View.VISIBLE);
            }
        }

        // This replaces any blur bitmap set through setBlurBitmap with the gradient.
        card.applyGradientOverlay();
    }

    @Override
    public void setBlurBitmap(Bitmap bitmap) {
        if (card.blurBackground != null) {
            card.blurBackground.setImageBitmap(bitmap);
            card.blurBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Context getContext() {
        // release clears rootView, so this returns null afterwards.
        if (card.rootView != null) {
            return card.rootView.getContext();
        }
        return null;
    }

    /**
     * Close only redraws the gradient background; it changes neither state nor any visibility.
     */
    @Override
    public void close() { card.applyGradientOverlay(); }
}

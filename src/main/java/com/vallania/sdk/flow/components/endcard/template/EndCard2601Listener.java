/*
 * Applies the image-load outcome to an EndCard2601Layer through that layer's public fields.
 * onLoadStart switches the layer to the image layout: the CTA container grows by weight, the main
 * image container shows, and the binder's blurred bitmap goes into the main image. onLoadFailed
 * goes back to the collapsed CTA layout with the gradient. onImageLoaded puts the bitmap on the
 * background, and onImageEmpty falls back to the gradient. The state values set here decide what
 * the layer's isReady returns.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class EndCard2601Listener implements TemplateImageCallback {
    public final EndCard2601Layer layer;

    public EndCard2601Listener(EndCard2601Layer layer) {
        this.layer = layer;
    }

    @Override
    public void onLoadStart() {
        try {
            // After the binder is destroyed the layout is left untouched, so state and views do
            // not change.
            if (layer.binder.destroyed.get()) return;
            layer.state = 0;
            if (layer.ctaContainer != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layer.ctaContainer.getLayoutParams();
                if (params != null) {
                    // A height of 0 with weight 8 makes the parent LinearLayout size the container
                    // by weight instead of by content, the opposite of resetCtaLayout.
                    params.height = 0;
                    params.weight = 8;
                    layer.ctaContainer.setLayoutParams(params);
                }
            }
            if (layer.mainImageContainer != null) {
                layer.mainImageContainer.setVisibility(View.VISIBLE);
            }
            if (layer.mainImage != null) {
                // The main image changes only when the binder already has a blurred bitmap;
                // otherwise it keeps whatever it showed before.
                Bitmap bitmap = layer.binder.blurBitmap;
                if (bitmap != null) {
                    layer.mainImage.setImageBitmap(bitmap);
                    layer.mainImage.setVisibility(View.VISIBLE);
                }
            }
            if (layer.infoContainer != null) {
                layer.infoContainer.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM, VideoLogFormatter.format("    >> [EndCard 2601 Layer] showWithImageState Failed: ", e));
        }
    }

    @Override
    public void onLoadFailed() {
        try {
            if (!layer.binder.destroyed.get()) {
                // State 2 makes the layer's isReady return false.
                layer.state = 2;
                layer.resetCtaLayout();
                if (layer.infoContainer != null) {
                    layer.infoContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ignored) {
        }
        // This runs outside the destroyed check and the try block, but applyGradientBackground
        // checks the destroyed flag itself and catches its own exceptions.
        layer.applyGradientBackground();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        // There is no destroyed check here; after release the field is null, so a late callback
        // changes nothing.
        if (layer.blurBackground != null) {
            layer.blurBackground.setImageBitmap(bitmap);
            layer.blurBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageEmpty() {
        layer.applyGradientBackground();
    }
}

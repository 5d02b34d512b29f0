/*
 * Acts as the image-load callback for the landscape 2601 layer. Load start switches the layer to
 * the image arrangement, failure returns it to text only, and loaded or empty results set the
 * background. It works only through the owner's public fields and methods. Every path except
 * onImageLoaded first checks the delegate's destroyed flag, either directly or through
 * applyBlurBackground.
 */
package com.vallania.sdk.flow.components.endcard.template;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dravivan.sdk.ad.video.VideoLogFormatter;
import com.vallania.sdk.base.common.logging.VallaniaLog;

public final class EndCardLandImageController implements TemplateImageCallback {

    public final EndCardLand2601Layer owner;

    public EndCardLandImageController(EndCardLand2601Layer owner) {
        this.owner = owner;
    }

    @Override
    public void onLoadStart() {
        EndCardLand2601Layer container = owner;
        try {
            if (container.stateHolder.destroyed.get()) {
                return;
            }
            // Resetting to 0 marks the image arrangement, so isReady reports true again even after
            // an earlier failure.
            container.viewState = 0;

            if (container.ctaLayout != null) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) container.ctaLayout.getLayoutParams();
                if (lp != null) {
                    // Weight 8 widens the CTA column compared with the weight 4 used in the
                    // text-only arrangement.
                    lp.weight = 8f;
                    container.ctaLayout.setLayoutParams(lp);
                }
            }

            if (container.mainImageContainer != null) {
                container.mainImageContainer.setVisibility(View.VISIBLE);
            }
            // The delegate's blurBitmap is shown in the main image only when it already exists;
            // otherwise the view keeps its current drawable.
            if (container.mainImage != null && container.stateHolder.blurBitmap != null) {
                container.mainImage.setImageBitmap(container.stateHolder.blurBitmap);
                container.mainImage.setVisibility(View.VISIBLE);
            }
            // The info container gets weight 1 only if its parent is a LinearLayout; other layout
            // params are left as they are.
            if (container.infoContainer != null) {
                container.infoContainer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams infoLp = container.infoContainer.getLayoutParams();
                if (infoLp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) infoLp).weight = 1.0f;
                    container.infoContainer.setLayoutParams(infoLp);
                }
            }
        } catch (Exception e) {
            VallaniaLog.log(VallaniaLog.AdLogEvent.CUSTOM,
                    VideoLogFormatter.format("    >> [EndCardLand2601Layer] showWithImageState Failed: ", e));
        }
    }

    @Override
    public void onLoadFailed() {
        EndCardLand2601Layer container = owner;
        try {
            if (!container.stateHolder.destroyed.get()) {
                container.viewState = 1;
                container.setupCtaLayout();
                if (container.infoContainer != null) {
                    container.infoContainer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            // ignored
        }
        // Called outside the guard. applyBlurBackground does its own destroyed check, so after
        // release this does nothing.
        owner.applyBlurBackground();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {
        // There is no destroyed check here. After release blurBackground is null, so the bitmap is
        // simply dropped.
        if (owner.blurBackground != null) {
            owner.blurBackground.setImageBitmap(bitmap);
            owner.blurBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onImageEmpty() {
        owner.applyBlurBackground();
    }
}
